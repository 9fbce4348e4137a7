package com.bravotra.iOne.protocol;

/*
 *  A Communication Commands that can perform paging. Serves as an interface to ensure commands used in a paging operation
 *  (such as paging commands) have the getPage, getPageData, setPage, and setPageData methods.
 */
public interface CommandWithPage {
    /**
     * Implementers pair a page number with the raw bytes of that page.
     */
    int getPage();
    byte[] getPageData();
    void setPage(int page);
    void setPageData(byte[] pageData);
}
