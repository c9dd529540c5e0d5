package com.gardaza;

import com.gardaza.pdfsign.SealControl;

import java.util.Map;

/**
 * A thin client-side facade: every method forwards to SealControl and adds no checks of its own.
 */
public class ClientSignShell extends SignShell {
    /**
     * 合成数据
     */
    public boolean mergeSign(String pdfPath, String signedPdfPath, byte[] signData, String signPos) {
        // This is a static call on SealControl and does not go through the sealControl instance
        // used by the other methods. It therefore works without any state prepared on this shell.
        return SealControl.mergeSign(pdfPath, signedPdfPath, signData, signPos);
    }

    /**
     * 客户端对数据签名并获取hash值
     */
    public Map signAndGetPdfHash() {
        // Every signAndGetPdfHash variant only delegates to sealControl, so the keys of the
        // returned Map are decided there.
        return sealControl.signAndGetPdfHash();
    }

    /**
     * 根据证书主题签名并获取hash值
     *
     * @param cn 证书主题CN
     */
    public Map signAndGetPdfHashCN(String cn) {
        return sealControl.signAndGetPdfHashCN(cn);
    }

    /**
     * 根据签章域签名并获取hash值
     *
     * @param fieldid 签章域ID
     */
    public Map signAndGetPdfHash(String fieldid) {
        return sealControl.signAndGetPdfHash(fieldid);
    }

    /**
     * 根据签章域及名称签名并获取hash值
     *
     * @param fieldid 签章域ID
     * @param name 名称
     */
    public Map signAndGetPdfHash(String fieldid, String name) {
        return sealControl.signAndGetPdfHash(fieldid, name);
    }

    /**
     * 签名并获取hash值（Mseal）
     *
     * @param id ID
     */
    public Map signAndGetPdfHashMseal(String id) {
        return sealControl.signAndGetPdfHashMseal(id);
    }

    /**
     * 签名并获取hash值（Mseal）
     *
     * @param id ID
     * @param name 名称
     */
    public Map signAndGetPdfHashMseal(String id, String name) {
        return sealControl.signAndGetPdfHashMseal(id, name);
    }
}
