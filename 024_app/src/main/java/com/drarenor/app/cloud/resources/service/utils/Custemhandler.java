package com.drarenor.app.cloud.resources.service.utils;

public class Custemhandler {
}
