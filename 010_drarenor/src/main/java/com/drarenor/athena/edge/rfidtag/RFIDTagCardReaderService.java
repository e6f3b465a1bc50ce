package com.drarenor.athena.edge.rfidtag;

import com.drarenor.athena.edge.cardreader.CardReaderService;

import java.nio.charset.StandardCharsets;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RFID感應卡讀寫服務<br>
 * 透過APDU指令讀寫卡片block(4~39), 每個block 4 byte<br>
 */
public class RFIDTagCardReaderService extends CardReaderService {

	private static Log log = LogFactory.getLog(RFIDTagCardReaderService.class);
	
	// 讀寫卡資料block起始位置
	private static final Integer CARD_DATA_BLOCK_START = new Integer(4);
	
	// 讀寫卡資料block結束位置
	private static final Integer CARD_DATA_BLOCK_END = new Integer(39);
		
	// 讀寫卡資料block size
    private static final Integer CARD_DATA_BLOCK_SIZE = new Integer(4);
		
	/**
	 * 讀取卡片資料<br>
	 * 循環讀取block(4~39), 直到0表示資料結束<br>
	 * @return 卡片資料數值
	 * @throws CardException
	 * @throws CardNotPresentException
	 */
	@Override
	public String read() throws CardException, CardNotPresentException {
		
		StringBuilder result = new StringBuilder();
		
		// 讀取block
		for (Integer cardDataBlock = CARD_DATA_BLOCK_START; cardDataBlock < CARD_DATA_BLOCK_END+1; cardDataBlock++) {

			// A new connection is opened for every block, so each of the 36 blocks costs a connect
			// plus a transmit.
			Card card = this.cardTerminal.connect("*");

			// APDU class byte
            byte cla = (byte) 0xFF;
            
            // APDU instruction byte
            byte ins = (byte) 0xB0;
            
            // APDU parameter byte 1, card data start block high
            byte p1 = (byte) 0x00;
            
            // APDU parameter byte 2, card data start block low
            byte p2 = cardDataBlock.byteValue();
            
            // APDU length byte, card len = block size
            byte le = (byte) CARD_DATA_BLOCK_SIZE.intValue();
            
            // Read-binary command FF B0 00 <block> 04 asks for 4 bytes from one block; p1 is
            // always 0 because the highest block, 39, fits in p2.
            byte[] params = {cla, ins, p1, p2, le};
			
			CardChannel channel = card.getBasicChannel();

			CommandAPDU command = new CommandAPDU(params);

			ResponseAPDU response = channel.transmit(command);

			// 卡片資料
			byte[] cardData = response.getData();
			
			// 逐一解析回傳資料
            for (int i = 0; i < cardData.length; i++) {
				
            	// 待解析的byte, 若為0, 結束讀取卡片資料
                if (cardData[i] == 0) {
                    // The first zero byte ends the data; this is the terminator that write leaves
                    // by zero-filling the unused space.
                    return result.toString();
                }
                
                // 只提取原本byte字元
                byte[] c = {cardData[i]};
                // Each byte is decoded alone, so only single-byte (ASCII) characters round-trip;
                // multibyte UTF-8 text becomes replacement characters.
                String characterSet = new String(c, StandardCharsets.UTF_8);
				
                // 將byte append至字串
                result.append(characterSet);
            }	
		}
		// Reached only when all 144 bytes are non-zero, meaning the data filled every block with
		// no terminator.
		return result.toString();
	}

	/**
	 * 產生寫入資料
	 * @return size為144byte, 初始狀態都為0
	 */
	private static byte[] initialCardData(){
		byte[] data;
		// (39 - 4 + 1) blocks * 4 bytes = 144 bytes.
		data = new byte[(CARD_DATA_BLOCK_END-CARD_DATA_BLOCK_START+1)*CARD_DATA_BLOCK_SIZE];
		for(int i=0;i<data.length;i++){
			data[i] = 0;
		}
		return data;
	}

	
	/**
	 * 寫卡
	 * @param writedData 寫入資料
	 * @throws CardException
	 * @throws CardNotPresentException
	 */
	@Override
	public void write(String writedData) throws CardException, CardNotPresentException {
		// 更新寫入資料
		byte[] cardData = initialCardData();
		// Uses the platform default charset; with over 144 bytes the copy below throws
		// ArrayIndexOutOfBoundsException before any block is written.
		byte[] writedDataBytes = writedData.getBytes();
		for(int i=0;i<writedDataBytes.length;i++){
			cardData[i] = writedDataBytes[i];
		}

		// 更新全部block
		for (Integer cardDataBlock = CARD_DATA_BLOCK_START; cardDataBlock < CARD_DATA_BLOCK_END+1; cardDataBlock++) {

			// block轉換為資料索引
			int cardDataIndex = (cardDataBlock-CARD_DATA_BLOCK_START)*CARD_DATA_BLOCK_SIZE;

			log.debug("cardDataBlock="+cardDataBlock);
			log.debug("cardData="+bytesToString(cardData[cardDataIndex])+","+bytesToString(cardData[cardDataIndex+1])+","+bytesToString(cardData[cardDataIndex+2])+","+bytesToString(cardData[cardDataIndex+3]));

			// APDU class byte
			byte cla = (byte) 0xFF;
			
			// APDU instruction byte
			byte ins = (byte) 0xD6;
			
			// APDU parameter byte 1, card data start block high
			byte p1 = (byte) 0x00;
			
			// APDU parameter byte 2, card data start block low
			byte p2 = cardDataBlock.byteValue();

			// APDU length byte, card len = block size
			byte lc = (byte) CARD_DATA_BLOCK_SIZE.intValue();

			// Update-binary command FF D6 00 <block> 04 followed by the 4 data bytes of that
			// block; index = (block - 4) * 4, e.g. block 5 covers bytes 4..7.
			byte[] params = {cla, ins, p1, p2, lc, cardData[cardDataIndex], cardData[cardDataIndex+1], cardData[cardDataIndex+2], cardData[cardDataIndex+3]};
			
			Card card = this.cardTerminal.connect("*");
			
			CardChannel channel = card.getBasicChannel();

			CommandAPDU command = new CommandAPDU(params);
			
			// The response status is not checked, so a block the card rejects goes unnoticed.
			channel.transmit(command);			
		}
	}

}
