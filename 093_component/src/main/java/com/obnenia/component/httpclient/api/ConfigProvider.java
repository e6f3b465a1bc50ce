package com.obnenia.component.httpclient.api;

/**
 * HTTP 客户端组件向宿主取得配置的提供者 (bean httpClientConfigProvider). 本程序的 HTTP 客户端不向它要任何内容,
 * 只有其 bean 须在 HTTP 客户端的配置之前建立.
 */
public interface ConfigProvider {
}
