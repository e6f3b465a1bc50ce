/*
 * Verifies a user token by sending it to IAM's token-analysis API and turns IAM's answer into a
 * profile map on the current service context. It also signs JWTs with HS256. The signing key is 32
 * random bytes made per instance, so a token signed by another instance, or before a restart, used
 * a different key.
 */
package com.drarenor.gateway.token;

import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.token.exception.DWTokenVerifyFailedException;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.iam.IAMService;
import com.drarenor.iam.ServiceModel;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * 使用者 token 的验证(交由 IAM 解析)与服务端 JWT 的签发. JWT 以本进程启动时产生的随机金钥签署.
 */
@Service
public class TokenService {

	private final byte[] signingKey = new byte[32];

	public TokenService() {
		// The key is filled once here and never changed or exposed.
		new SecureRandom().nextBytes(this.signingKey);
	}

	/**
	 * 由 IAM 解析 token; 通过时其使用者资讯成为目前服务上下文的 profile 与 token.
	 *
	 * @return 使用者资讯(tenantId, tenantName, tenantSid, userId, userName, userSid)
	 */
	public Map<String, Object> verifyIamToken(String token) throws Exception {
		// Null, empty or whitespace-only tokens fail with 10901 before IAM is called.
		if (token == null || token.trim().isEmpty()) {
			throw new DWTokenVerifyFailedException("10901",
					DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle("10901", "10901"));
		}
		ServiceModel model = new ServiceModel();
		model.setInvokeURL(IAMHttpRequester.getProperties().getApiPathUserTokenAnalyze());
		model.setToken(token);
		HttpResponseModel answer = (HttpResponseModel) IAMService.invoke(model);
		// Any status but 200 fails with 10902; the message is built with the status and body as
		// arguments.
		if (answer.getHttpStatusCode() != 200) {
			throw new DWTokenVerifyFailedException("10902", DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(
					"10902", "10902", answer.getHttpStatusCode(), answer.getResponseBody()));
		}
		// The body must be a JSON object; otherwise JSONException is thrown.
		JSONObject user = new JSONObject(answer.getResponseBody());
		Map<String, Object> profile = new HashMap<>();
		profile.put("tenantId", user.optString("tenantId", null));
		profile.put("tenantName", user.optString("tenantName", null));
		// Sids are read as longs only when the key is present; optString with a null default gives
		// null for absent keys.
		profile.put("tenantSid", user.has("tenantSid") ? user.getLong("tenantSid") : null);
		profile.put("userId", user.optString("id", null));
		profile.put("userName", user.optString("name", null));
		profile.put("userSid", user.has("sid") ? user.getLong("sid") : null);
		// Absent fields are dropped, so the profile has only keys IAM returned; a body without
		// sid, for example, gives no userSid.
		profile.values().removeIf(value -> value == null);
		// The context changes only after every check passes.
		DWServiceContext.getContext().setProfile(profile);
		DWServiceContext.getContext().setToken(token);
		return profile;
	}

	public String generateToken(JwtTokenBean<?> tokenBean) {
		// Only subject and the two dates go into the token; the bean's profile and result are not
		// written.
		return Jwts.builder()
				.setSubject(tokenBean.getSubject())
				.setIssuedAt(tokenBean.getIssuedAt())
				.setExpiration(tokenBean.getExpiration())
				.signWith(SignatureAlgorithm.HS256, this.signingKey)
				.compact();
	}
}
