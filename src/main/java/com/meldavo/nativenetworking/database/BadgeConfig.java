/*
 * Holds badge printing settings, namely a coffee code, the QR value, a company logo flag and the
 * printer's paper size, address and model, as Gson fields marked @Expose.
 */
package com.meldavo.nativenetworking.database;

import com.google.gson.annotations.Expose;

public class BadgeConfig {
    @Expose
    public String coffee_code;

    @Expose
    public String qr_code_value;

    @Expose
    public Boolean show_company_logo;

    @Expose
    public String printer_paper_size;

    @Expose
    public String printer_ip_address;

    @Expose
    public String printer_model;
}
