/*
 * Wraps the ESA2012 utility's PFX seal download so callers get its returned string, or null after
 * the stack trace is printed when the download throws.
 */
package com.gardaza;

import com.gardaza.pdfsign.server.Esa2012Util;

public class LoadPfxFromWeb {

    /**
     * 从ESA2012系统下载PFX印章
     *
     * @param webUrl
     * @param sealCode
     * @param sealType
     * @return 失败时返回null
     */
    public String downloadPfx(String webUrl,String sealCode, int sealType) {
        try {
            return Esa2012Util.downloadPfxSealFromEsa2012(webUrl,sealCode,sealType);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
