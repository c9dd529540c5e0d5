/*
 * Read-only view of an alias: its target namespace, prefix, property name and alias form.
 */
package com.gardaza.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.AliasOptions;

public interface XMPAliasInfo
{
  public String getNamespace();
  
  public String getPrefix();
  
  public String getPropName();
  
  public AliasOptions getAliasForm();
}
