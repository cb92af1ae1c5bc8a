package com.teltafen.net;

/**
 * 接口请求成功后在主线程执行
 */
public interface HttpSuccessInterface
{
	public void run(String data);
}
