/*
 * Gson-mapped recipient entry, an email plus numeric id, that ZulipMessage.getRecipientId scans.
 */
package com.meldavo.nativenetworking.messaging.zulip;

import com.google.gson.annotations.Expose;

class DisplayRecipient {

        @Expose
        public String email;
        @Expose
        public long id;

}
