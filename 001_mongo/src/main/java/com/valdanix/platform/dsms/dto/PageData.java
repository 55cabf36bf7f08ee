package com.valdanix.platform.dsms.dto;

/**
 * One page of a paged result: whether another page follows, and the marker that asks for it.
 */
public class PageData {

    private Boolean hasNext;

    private String marker;

    public Boolean getHasNext() {
        return hasNext;
    }

    public void setHasNext(Boolean hasNext) {
        this.hasNext = hasNext;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }
}
