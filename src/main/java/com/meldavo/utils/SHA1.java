/*
 * Produces the SHA-1 digest of a string's UTF-8 bytes as lowercase hexadecimal text. Each of the
 * 20 digest bytes gives two characters, so the result is always 40 characters long.
 */
package com.meldavo.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SHA1
{
    /**
     * Writes the high nibble and then the low nibble of each byte, because the do-while body runs
     * exactly twice. For example, byte 0xA3 gives 10 → 'a', then 3 → '3', so "a3". A negative byte
     * still works because & 0x0F keeps only four bits after the shift.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();

        for (byte aData : data)
        {
            int halfByte = (aData >>> 4) & 0x0F;
            int twoHalfs = 0;

            do
            {
                if ((0 <= halfByte) && (halfByte <= 9))
                {
                    buf.append((char) ('0' + halfByte));
                }
                else
                {
                    buf.append((char) ('a' + (halfByte - 10)));
                }

                halfByte = aData & 0x0F;
            }
            while (twoHalfs++ < 1);
        }

        return buf.toString();
    }

    /**
     * A null text throws NullPointerException at getBytes. The checked exceptions come from the
     * JDK lookups of the algorithm and the charset.
     */
    public static String  crypt(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance ("SHA-1");
        byte[] dataToDigest = text.getBytes("UTF-8");
        md.update(dataToDigest, 0, dataToDigest.length);
        byte[] digest = md.digest();
        return convertToHex(digest);
    }
}
