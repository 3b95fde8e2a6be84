package com.tortara.neo.ageservice;

/**
 * Age Range API 콜백 인터페이스
 */
public interface IAgeRangeCallback {
    /**
     * Receives a JSON string whose "success" field tells a result from an error.
     */
    void onResult(String result);
}
