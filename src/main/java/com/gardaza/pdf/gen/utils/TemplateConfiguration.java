/*
 * Holds one FreeMarker configuration, built once at class load and shared by every caller, that
 * reads UTF-8 templates from the "../template" directory relative to this class on the class path.
 */
package com.gardaza.pdf.gen.utils;

import freemarker.template.Configuration;

public class TemplateConfiguration {

    private static Configuration config = null;
    static {
        config = new Configuration();
        config.setDefaultEncoding("UTF-8");
        config.setClassForTemplateLoading(TemplateConfiguration.class, "../template");
    }


    public static Configuration getConfiguation() {
        return config;
    }
}
