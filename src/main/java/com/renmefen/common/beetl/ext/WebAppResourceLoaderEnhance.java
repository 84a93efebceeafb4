package com.renmefen.common.beetl.ext;

import org.beetl.core.resource.WebAppResourceLoader;

/**
 * Beetl的web资源加载器扩展
 */
public class WebAppResourceLoaderEnhance extends WebAppResourceLoader {

}
