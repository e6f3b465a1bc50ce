package com.drarenor.app.cloud.resources.component;

public class ProductType {
}
