package com.gardaza.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.PropertyOptions;

/**
 * A property read from XMP metadata: its value, its options, and an optional language.
 */
public abstract interface XMPProperty
{
  public abstract String getValue();
  
  public abstract PropertyOptions getOptions();
  
  public abstract String getLanguage();
}
