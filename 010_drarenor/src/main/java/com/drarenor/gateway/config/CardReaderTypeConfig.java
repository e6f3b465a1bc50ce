/*
 * Registers four card-reader services as Spring beans named after their methods; EdgeServiceConfig
 * fetches one by name from athena.cardreader.type, so these method names are the accepted values.
 */
package com.drarenor.gateway.config;

import com.drarenor.athena.edge.easycard.EasyCardService;
import com.drarenor.athena.edge.keyboard.KeyboardService;
import com.drarenor.athena.edge.qrcode.QRCodeService;
import com.drarenor.athena.edge.rfidtag.RFIDTagService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CardReaderTypeConfig {
	
	@Bean
	public EasyCardService easycard() {
		EasyCardService service = new EasyCardService();
		return service;
    }
	
	/**
	 * Default choice when the property is unset or empty; renaming this breaks that fallback.
	 */
	@Bean
	public RFIDTagService rfidtag() {
		RFIDTagService service = new RFIDTagService();
		return service;
    }
	
	@Bean
	public QRCodeService qrcode() {
		QRCodeService service = new QRCodeService();
		return service;
    }
	@Bean
	public KeyboardService keyboard() {
		KeyboardService service = new KeyboardService();
		return service;
    }



}
