// Stand-in for the HERE SDK's ResultListener: receives a request's result on the main looper.
package com.here.android.mpa.search;

public interface ResultListener<T> {

    void onCompleted(T data, ErrorCode error);
}
