/*
 * Extends the property view with the namespace and path that locate the property within its
 * metadata.
 */
package com.gardaza.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.PropertyOptions;

public interface XMPPropertyInfo
  extends XMPProperty
{
  public String getNamespace();
  
  public String getPath();
  
  public String getValue();
  
  public PropertyOptions getOptions();
}
