package com.drarenor.app.cloud.resources.configuration.indicator;

public class DMCDownloadIndicatorConfiguration {
}
