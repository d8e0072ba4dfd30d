// Stand-in for me.dm7.barcodescanner.zbar.BarcodeFormat: the barcode kinds ZBarScannerView looks
// for, as zxing names them.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE(com.google.zxing.BarcodeFormat.QR_CODE);

    final com.google.zxing.BarcodeFormat zxingFormat;

    BarcodeFormat(com.google.zxing.BarcodeFormat zxingFormat) {
        this.zxingFormat = zxingFormat;
    }
}
