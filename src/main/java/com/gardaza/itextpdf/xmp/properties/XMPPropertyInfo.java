package com.gardaza.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.PropertyOptions;

/**
 * A property as yielded while iterating: adds the namespace and full path to the base value and
 * options.
 */
public abstract interface XMPPropertyInfo
  extends XMPProperty
{
  public abstract String getNamespace();
  
  public abstract String getPath();
  
  public abstract String getValue();
  
  public abstract PropertyOptions getOptions();
}
