/*
 * Mutable holder for one invoice, every value a String: payer company, name and number, a base tax
 * type and price, four numbered rows each with a type and a price, a total, a tax date, a creation
 * date, an id and a storage path. The getters and setters only store and return their fields, with
 * no checks. Null and empty values therefore reach the XML builder in GenealPDF unchanged, where a
 * null is written as "null".
 */
package com.gardaza.pdf.gen.bean;

public class InvoiceBean {

    private String id;

    /**
     * Written to the TAXCOMPANY element, XML-escaped.
     */
    private String taxCompany;

    private String taxName;

    private String taxNum;

    private String taxType;

    private String taxPrice;

    /**
     * Row 1 of the product list. GenealPDF emits a PRODUCT element for it only when this is
     * non-empty, using taxPrice1 as its price.
     */
    private String taxType1;

    private String taxPrice1;

    /**
     * Row 2; it follows the same rule as row 1, with taxPrice2 as its price.
     */
    private String taxType2;

    private String taxPrice2;

    /**
     * Row 3; it follows the same rule, with taxPrice3 as its price.
     */
    private String taxType3;

    private String taxPrice3;

    /**
     * Row 4; it follows the same rule, with taxPrice4 as its price.
     */
    private String taxType4;

    private String taxPrice4;

    /**
     * Written as TAXTOTALPRICE as given; it is never computed from the row prices.
     */
    private String taxTotalPrice;

    /**
     * Shared by every written row as its TAXDATE1 element.
     */
    private String taxDate;

    private String createDate;

    /**
     * pdf存放路径
     */
    private String path;



    public String getTaxCompany() {
        return taxCompany;
    }

    public void setTaxCompany(String taxCompany) {
        this.taxCompany = taxCompany;
    }

    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(String taxPrice) {
        this.taxPrice = taxPrice;
    }

    public String getTaxTotalPrice() {
        return taxTotalPrice;
    }

    public void setTaxTotalPrice(String taxTotalPrice) {
        this.taxTotalPrice = taxTotalPrice;
    }

    public String getTaxDate() {
        return taxDate;
    }

    public void setTaxDate(String taxDate) {
        this.taxDate = taxDate;
    }



    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaxType1() {
        return taxType1;
    }

    public void setTaxType1(String taxType1) {
        this.taxType1 = taxType1;
    }

    public String getTaxPrice1() {
        return taxPrice1;
    }

    public void setTaxPrice1(String taxPrice1) {
        this.taxPrice1 = taxPrice1;
    }

    public String getTaxType2() {
        return taxType2;
    }

    public void setTaxType2(String taxType2) {
        this.taxType2 = taxType2;
    }

    public String getTaxPrice2() {
        return taxPrice2;
    }

    public void setTaxPrice2(String taxPrice2) {
        this.taxPrice2 = taxPrice2;
    }

    public String getTaxType3() {
        return taxType3;
    }

    public void setTaxType3(String taxType3) {
        this.taxType3 = taxType3;
    }

    public String getTaxPrice3() {
        return taxPrice3;
    }

    public void setTaxPrice3(String taxPrice3) {
        this.taxPrice3 = taxPrice3;
    }

    public String getTaxType4() {
        return taxType4;
    }

    public void setTaxType4(String taxType4) {
        this.taxType4 = taxType4;
    }

    public String getTaxPrice4() {
        return taxPrice4;
    }

    public void setTaxPrice4(String taxPrice4) {
        this.taxPrice4 = taxPrice4;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
