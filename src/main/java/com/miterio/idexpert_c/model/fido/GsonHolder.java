/*
 * Holds one shared Gson instance, set up to pretty-print the JSON it writes.
 */
package com.miterio.idexpert_c.model.fido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class GsonHolder {
    public static Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
}
