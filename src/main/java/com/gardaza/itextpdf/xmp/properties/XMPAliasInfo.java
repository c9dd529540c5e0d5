package com.gardaza.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.AliasOptions;

/**
 * Describes where an alias property points: the actual namespace, prefix and property name, plus
 * the alias form.
 */
public abstract interface XMPAliasInfo
{
  public abstract String getNamespace();
  
  public abstract String getPrefix();
  
  public abstract String getPropName();
  
  public abstract AliasOptions getAliasForm();
}
