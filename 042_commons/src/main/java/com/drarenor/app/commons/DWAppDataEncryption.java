/*
 * Packs a map of values into the header of an HS512-signed JSON Web Token and reads it back,
 * checking the signature with the same key. Long values travel as strings, with their keys listed
 * under "@@longValueKeyList" so that decode can turn them back into Long.
 */
package com.drarenor.app.commons;

import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import jakarta.xml.bind.DatatypeConverter;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public class DWAppDataEncryption {

  public static String KEY_APP_DATA = "digi-app-data";
  /**
   * 私鑰
   */
  private static final String PRIVATE_KEY = "PLACEHOLDER_SIGNING_KEY";
  /**
   * HS512
   */
  private static final SignatureAlgorithm SIGNATURE_ALGORITHM = SignatureAlgorithm.HS512;
  /**
   * API KEY - Byte
   */
  private static final byte[] API_BYTES_KEY = DatatypeConverter.parseBase64Binary(PRIVATE_KEY);
  /**
   * HMAC 散列編碼密鑰
   */
  private static final Key SIGNING_KEY = new SecretKeySpec(API_BYTES_KEY,
      SIGNATURE_ALGORITHM.getJcaName());

  /**
   * 簽章編碼
   */
  public static String encode(Map<String, Object> source) throws UnsupportedEncodingException {
    List<String> longValueKeyList = new ArrayList<String>();

    // Works on a copy so the caller's map is left as it was; replacing the value of a key already
    // in the map during the loop adds no entries.
    Map<String, Object> clonedSource = new HashMap<String, Object>(source);
    for (Map.Entry<String, Object> item : clonedSource.entrySet()) {
      // 尋找Long型態的資料
      Object value = item.getValue();
      if (value instanceof Long) {
        longValueKeyList.add(item.getKey());
        // Example: {"id": 5L} becomes id "5", and the list becomes ["id"].
        clonedSource.put(item.getKey(), value.toString());
      }
    }
    // long型態的Key清單
    clonedSource.put("@@longValueKeyList", longValueKeyList);
    // Create the JSON Web Token
    String result = Jwts.builder().setIssuer("DAP")
        .setSubject("data").setAudience("app").setHeaderParams(clonedSource)
        .signWith(SignatureAlgorithm.HS512, SIGNING_KEY).compact();
    return result;
  }

  /**
   * 簽章解碼
   */
  public static Map<String, Object> decode(String encodingData) throws UnsupportedEncodingException {
    // Parsing checks the HS512 signature with the same key, so a token changed after signing fails
    // here.
    JwsHeader header = Jwts.parser().setSigningKey(SIGNING_KEY).parseClaimsJws(encodingData).getHeader();
    Map<String, Object> result = new HashMap<String, Object>(header);

    // 將long型態的資料id特別處理
    if (result.containsKey("@@longValueKeyList")) {
      List<String> longValueKeyList = (List<String>) result.remove("@@longValueKeyList");
      for (String key : longValueKeyList) {
        // Restores each listed key, for example "5" back to 5L; if a listed key is absent from the
        // header, parseLong gets null and throws.
        result.put(key, Long.parseLong((String) result.get(key)));
      }
    }

    return result;
  }
}
