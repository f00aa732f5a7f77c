package com.braranix.hoclib.net.client;

public interface ResponseCallback<T> {
	void onResponse(T response);
}
