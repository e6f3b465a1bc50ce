package com.drarenor.athena.edge.keyboard;

import com.drarenor.athena.edge.cardreader.CardReaderService;

import java.util.Scanner;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * 透過鍵盤輸入模擬感應卡<br>
 * ---------------------------------------<br>
 * 鍵盤使用者操作事項<br>
 * 1. 放置卡片: 請輸入卡號>>>輸入卡號+enter<br>
 * 2. 移除卡片: 等待離卡中>>>輸入任意資料+enter<br>
 */
public class KeyboardReaderService extends CardReaderService {

	// 卡片Id
	String cardId = "";

	/**
	 * 等待卡片移除
	 * 
	 * @throws CardException
	 * @throws CardNotPresentException
	 */
	@Override
	public void waitForCardAbsent() throws CardException, CardNotPresentException {
		// A new Scanner is opened on System.in at each call; the next non-empty line of any
		// content counts as the card leaving.
		Scanner scanner = new Scanner(System.in);
		System.out.print("等待離卡中>>>");
		scanner.nextLine();
	}
	
	/**
	 * 等待放置卡片
	 * 
	 * @throws CardException
	 * @throws CardNotPresentException
	 */
	@Override
	public void waitForCardPresent() throws CardException, CardNotPresentException {
		// Whatever line the user types, including an empty one, becomes the card id that getCardId
		// later returns.
		Scanner scanner = new Scanner(System.in);
		System.out.print("請輸入卡號>>>");
		this.cardId = scanner.nextLine();
	}
	
	@Override
	public String read() throws CardException, CardNotPresentException {		
		// The keyboard reader never returns card data; callers obtain the typed id through
		// getCardId instead.
		return null;
	}

	/**
	 * 不支援寫卡
	 * @param writedData 欲寫入資料
	 * @throws CardException
	 * @throws CardNotPresentException
	 */
	@Override
	public void write(String writedData) throws CardException, CardNotPresentException {
		
	}
	
	/**
	 * 取得此次使用者輸入卡號
	 * @return 卡號
	 */
	public String getCardId() {
		// Holds the last line typed in waitForCardPresent, or an empty string before any input.
		return this.cardId;
	}

	
}
