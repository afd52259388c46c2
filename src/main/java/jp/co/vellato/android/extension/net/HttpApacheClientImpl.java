/*
 * Implements HttpConnectionEx on top of Apache HttpClient request objects, passing them to the
 * request helpers inherited from HttpUtilAbstract. The String GET and POST calls delegate to
 * super.request after replacing a null or empty encoding with UTF-8. The byte and multipart calls
 * build HttpGet or HttpPost themselves, send it through requestBase and store the response status
 * in the inherited statusCode field. Shorter overloads chain down to the fullest form, so each
 * default is applied in one place.
 */
package jp.co.vellato.android.extension.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class HttpApacheClientImpl extends HttpUtilAbstract implements HttpConnectionEx {
	
	/**
	 * With no arguments the scheme is "http"; port values are left to the superclass constructor.
	 */
	HttpApacheClientImpl() {
		this("http");
	}

	HttpApacheClientImpl(String scheme) {
		super(scheme);
	}
	
	HttpApacheClientImpl(String scheme, int http_port, int https_port) {
		super(scheme, http_port, https_port);
	}
	
	@Override
	public void setCookie(String cookie) {
		super.setCookie(cookie);
	}
	
	@Override
	public String getCookie() {
		return super.getCookie();
	}
	
	@Override
	public void enableCookie(boolean enable) {
		// Apache Client に対してはこの命令は無視することとする
	}

	@Override
	public void setAcceptAllSSL(boolean accept) {
		// The flag goes to the inherited setSSLUnTrustManager; the interface documents true as
		// accepting every certificate.
		setSSLUnTrustManager(accept);
	}
	
	@Override
	public String getRequest(String url) throws IOException {
		return getRequest(url, null);
	}

	@Override
	public String getRequest(String url, Map<String, String> param_map)
			throws IOException {
		return getRequest(url, param_map, "UTF-8");
	}

	@Override
	public String getRequest(String url, Map<String, String> param_map,
			String encode) throws IOException {
		if (encode == null || encode.length() == 0) encode = "UTF-8";
		// GET sends no body parameters, so null takes that slot and param_map goes in the header
		// slot.
		return super.request(HttpGet.METHOD_NAME, url, null, param_map, encode);
	}


	@Override
	public byte[] getByteRequest(String url, Map<String, String> param_map)
			throws IOException {
		InputStream in = null;
		try {
			HttpGet get = new HttpGet(url);
			if (param_map != null) {
				for (Map.Entry<String, String> param : param_map.entrySet()) {
					// setHeader replaces any earlier header of the same name, so each key is sent
					// once.
					get.setHeader(param.getKey(), param.getValue());
				}
			}
			HttpResponse response = super.requestBase(get, "UTF-8");
			// The status is recorded before the body is read, so it is set even if reading the
			// body fails below.
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// BufferedHttpEntity buffers a body that is not repeatable or has no known length, so
			// getContentLength gives the byte count used to size the array.
			HttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			in = bufHttpEntity.getContent();

			int length = (int)bufHttpEntity.getContentLength();
			byte [] ret = null;
			// A zero-length body gives an empty array; a negative length is reported as
			// IOException.
			if (length >= 0) {
				ret =  new byte[length];
			} else {
				throw new IOException("getByteRequest() negative index");
			}
			in.read(ret);
			return ret;
		} catch (IOException e) {
			throw e;
		} finally {
			// Runs on both success and error, so the buffered stream is closed either way.
			if (in != null) in.close();
		}
	}
	
	@Override
	public String postRequest(String url, Map<String, String> param_map,
			Map<String, String> header_map, String encode) throws IOException {
		if (encode == null || encode.length() == 0) encode = "UTF-8";
		return super.request(HttpPost.METHOD_NAME, url, param_map, header_map, encode);
	}

	@Override
	public String postRequest(String url, Map<String, String> param_map)
			throws IOException {
		// Passes null headers and null encoding, which the four-argument form turns into UTF-8.
		return postRequest(url, param_map, null, null);
	}

	@Override
	public String postMultiPart(String url, List<MultiPartParams> url_param,
			Map<String, String> header_map, String encode) throws IOException {
		HttpPost post = new HttpPost(url);
		
		MultipartEntity entity = new MultipartEntity();
		
		// A string part is encoded with the given charset, or the platform default when encode is
		// null. Any other part treats its value as a file path sent as a FileBody, for example
		// image gives "image/jpeg".
		for (MultiPartParams param : url_param) {
			if (param.getType() == ParamType.string) {
				entity.addPart(param.getKey(), new StringBody(param.getValue(), encode != null ? Charset.forName(encode) : Charset.defaultCharset()));
			} else {
				String type = null;
				switch (param.getType()) {
				case image:
					// TODO MIMEタイプを解析する方法を考慮する
					type = "image/jpeg";
					break;
				case video:
					type = "video/mpeg";
					break;
				case audio:
					// TODO mp3と同じなのか確認する
					// TODO 必要な実装を終わらせる
					break;
				default: 
					assert(false);
					break;
				}
				
				entity.addPart(param.getKey(),
						new FileBody(new File(param.getValue()), type));
			}
		}
		post.setEntity(entity);

		// HeaderParamの設定
		if (header_map != null) {
			for (Map.Entry<String, String> param : header_map.entrySet()) {
				post.setHeader(param.getKey(), param.getValue());
			}
		}
		
		// The response is decoded as UTF-8 whatever encode was passed.
		HttpResponse res = super.requestBase(post, "UTF-8");
		statusCode = res.getStatusLine().getStatusCode();
		return responseToString(res, "UTF-8");
	}
}
