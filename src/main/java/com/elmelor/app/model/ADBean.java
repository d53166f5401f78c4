package com.elmelor.app.model;

/**
 * 广告图；商品详情只声明了它的列表
 */
public class ADBean {
}
