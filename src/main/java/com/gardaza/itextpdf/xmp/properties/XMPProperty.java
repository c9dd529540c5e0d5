/*
 * Read-only view of one property's value, its options and its language.
 */
package com.gardaza.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.PropertyOptions;

public interface XMPProperty
{
  public String getValue();
  
  public PropertyOptions getOptions();
  
  public String getLanguage();
}
