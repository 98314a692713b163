/*
 * Wraps OkHttp for the app's server traffic: GET requests that return raw bytes, multipart POSTs
 * of form fields and files, and file downloads, plus static helpers for MD5, URL encoding,
 * reachability probes and building the server base URL. Each request method builds a fresh
 * OkHttpClient through getCall or getUploadCall, enqueues it, and passes the result to one of the
 * nested listener interfaces, on the UI thread for the Activity variants. Responses that begin as
 * HTML pages go through filterResponse, which either opens the login screen or saves the page as a
 * crash file instead of passing it on. Session cookies live in the shared static lists
 * Const.cookieStore and Const.cookieTemp, which both builders read but only getCall writes.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.LoginActivity;
import cn.elnevo.rtoaapp.model.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Request methods are instance methods, so callers create an HttpUtil; it holds no fields, so one
 * instance can be reused or a new one made per call.
 */
public class HttpUtil {
	public interface DoCallBack {//回调函数
		void doSomething();
	}

	/**
	 * Receives the raw response body from getNetData and getNetData_context, and only after
	 * filterResponse has accepted it.
	 */
	public interface GetData {
		void getBytes(byte[] b);
	}

	/**
	 * downLoadFile calls all three methods on the UI thread; downLoadShortFile calls only
	 * onSuccess, from the OkHttp callback thread, and possibly with a null Uri.
	 */
	public interface DownloadListener {
		void onDownLoading(int progress);

		void onSuccess(Uri filePath);

		void onFailure();

	}

	/**
	 * Receives the response body as text from postNetData and the upload methods.
	 */
	public interface UpCallBack {//回调函数
		public void afterUpLoad(String response);
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and renders the 16-byte digest as
	 * 32 uppercase hex digits. If MD5 is unavailable, the input itself is returned uppercased.
	 */
	public static String md5(String string) {
		String result = string;
		try {
			 MessageDigest md = MessageDigest.getInstance("MD5");
			 md.update(string.getBytes());
			 byte b[] = md.digest();
			 StringBuffer buf = new StringBuffer("");
			 for (int offset = 0; offset < b.length; offset++) {
				 // Bytes are signed, so negative values are shifted into 0..255: byte -1 becomes
				 // 255 and prints as ff.
				 int i = b[offset];
				 if(i<0)
					 i+=256;
				 // Pads values below 16 so every byte gives two digits: 10 becomes 0a, not a.
				 if(i<16)
					 buf.append("0");
				 buf.append(Integer.toHexString(i));
			 }
			 result = buf.toString();
		 } catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
		 }
		 return result.toUpperCase();
	}

	/**
	 * Percent-encodes as UTF-8 form data, where a space becomes '+'. The empty string is returned
	 * untouched, and on an encoding failure the input comes back unchanged.
	 */
	public static String encodeURL(String param) {
		if(!param.equals("")){
			try {
				param = URLEncoder.encode(param, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return param;
	}
	
	/**
	 * Reverses encodeURL. If decoding throws, for example on a malformed percent sequence, the
	 * original string is returned.
	 */
	public static String decodeURL(String param) {
		try {
			param = URLDecoder.decode(param, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param;
	}
	
	/** 过滤服务端返回数据，检查是否重新登录和报错*/
	public static boolean filterResponse(Context context, String response) {
		// Returns true when the body may be passed on to the caller. Whitespace is trimmed first,
		// so a page preceded by blank lines is still caught. Any body that does not start with
		// <html> or <!DOCTYPE, including an empty one, passes.
		boolean confirm = true;
		response = response.trim();
		// A bare <html> page is shown as an error dialog when an Activity is available; from any
		// other context it is rejected without a message.
		if (response.startsWith("<html>")) {
			if (context instanceof Activity)
				DialogUtil.errorShow(context, response);
			return false;
		} else if (response.startsWith("<!DOCTYPE")) {
			// A full document containing the user-name text is treated as the login page, so
			// LoginActivity is opened.
			if (response.contains("用户名")) {
				Intent intent = new Intent(context, LoginActivity.class);
				// Starting an activity from a non-Activity context requires
				// FLAG_ACTIVITY_NEW_TASK.
				if (!(context instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				//报错
				SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = newFormat.format(new Date());
				String deviceID = SystemUtil.getAndroidId(context);
				// Any other document is saved under OAApplication.pathCrash as android_<device
				// id>_<timestamp>.rtf, encoded in GB2312, with the time on the first line. A write
				// failure is only printed, and the response is still rejected.
				String filename = OAApplication.pathCrash + "android_" + deviceID + "_" + time + ".rtf";
				File file = new File(filename);
				try {
					PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "gb2312"));
					out.println(time);
					out.println();
					out.write(response);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Both DOCTYPE cases reject the response.
			confirm = false;
		}
		return confirm;
	}
	
	/**
	 * Cuts the header div and the content-container div out of an HTML page, each from its opening
	 * tag up to its first closing </div>, and joins them. If neither piece is found, the whole
	 * page is returned.
	 */
	private static String readHtml(String htmlPage) {
		int start = htmlPage.indexOf("<div id=\"header\">");
		// When a tag is missing, start is -1 and indexOf searches from the beginning, but the
		// start > 0 test then discards the result; a tag at index 0 is skipped the same way.
		int end = htmlPage.indexOf("</div>", start);
		String text = "";
		if (start > 0 && end > start) {
			text += htmlPage.substring(start, end);
		}
		start = htmlPage.indexOf("<div class=\"content-container\">");
		end = htmlPage.indexOf("</div>", start);
		if (start > 0 && end > start) {
			text += htmlPage.substring(start, end);
		}

		if (text.equals(""))
			return htmlPage;
		return text;
	}

	/**
	 * Round-trips the text through UTF-8 bytes; null comes back only if the charset lookup throws.
	 */
	private static String toUtf8(String content) {
		String result = null;
		try {
			result = new String(content.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** okHttp 请求数据，并写入cookie*/
	public Call getCall(final Context context, String url) {
		// Builds a new client for every call, with a cookie jar backed by static Const lists, so
		// cookies outlive each client.
		OkHttpClient client = new OkHttpClient().newBuilder()
				.cookieJar(new CookieJar() {
					@Override
					public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
						// Each response that sets cookies replaces cookieTemp with its own list,
						// discarding cookies saved earlier.
						Const.cookieTemp = new ArrayList<>();
						Const.cookieTemp.addAll(cookies);
					}

					@Override
					public List<Cookie> loadForRequest(HttpUrl httpUrl) {
						// Requests prefer cookieStore, fall back to the last received cookies in
						// cookieTemp, and send none when both are null.
						List<Cookie> cookies = Const.cookieStore;
						if (cookies == null) {
							cookies = Const.cookieTemp;
						}
						if (cookies == null) {
							cookies = new ArrayList<>();
						}
						return cookies;
					}
				})
				.build();

		Request request = new Request.Builder().url(url).build();
		return client.newCall(request);
	}

	/** okHttp 数据收集*/
	public void getNetData(final Activity activity, String url, final GetData getData) {
		// Both views are optional: the progress bar and root layout are restored only when both
		// ids are found in the activity.
		final ProgressBar mProgress = activity.findViewById(R.id.progress);
		final View mRootLayout = activity.findViewById(R.id.layout_root);

		// Only the scheme prefix is checked: a URL not starting with http is rejected with a toast
		// before any request is made.
		if (!url.startsWith("http")) {
			Toast.makeText(activity, "请求的网络地址头http有误！", Toast.LENGTH_LONG).show();
			return;
		}
		Call call = getCall(activity, url);
		if(call == null)
			return;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null && mRootLayout != null) {
							ViewUtil.showProgress(activity, mRootLayout, mProgress, false);
						}
						// A failure whose message is exactly timeout gets a readable text; other
						// errors show their raw message.
						if ("timeout".equals(e.getMessage())) {
							Toast.makeText(activity, "网络连接超时！", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read in full here, off the UI thread. The string copy, decoded in
				// the default charset, exists only for filterResponse, while the callback gets the
				// untouched bytes.
				final byte[] bytes = response.body().bytes();
				final StringBuilder buffer = new StringBuilder().append(new String(bytes));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null && mRootLayout != null) {
							ViewUtil.showProgress(activity, mRootLayout, mProgress, false);
						}
						if (filterResponse(activity, buffer.toString())) {
							getData.getBytes(bytes);
						}
					}
				});
			}
		});
	}

	/**
	 * Variant without views. Failures are only printed, and success is posted through a Handler on
	 * the main looper, because a plain Context has no runOnUiThread.
	 */
	public void getNetData_context(final Context context, String url, final GetData getData) {
		if (!url.startsWith("http")) {
			Toast.makeText(context, "请求的网络地址头http有误！", Toast.LENGTH_LONG).show();
			return;
		}
		Call call = getCall(context, url);
		if (call == null)
			return;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final byte[] bytes = response.body().bytes();
				final String result = new String(bytes);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (filterResponse(context, result)) {
							getData.getBytes(bytes);
						}
					}
				});
			}
		});
	}

	/** 从response中获取文件服务器名称f Content-Disposition
	 * @return 服务器命名法
	 */
	private static String getHeaderFileName(Response response){
		String headerInfo = response.header("Content-Disposition");
		if(!TextUtils.isEmpty(headerInfo)){
			headerInfo.replace("attachment;filename=","");
			headerInfo.replace("filename*=utf-8","");
			// Splits the header on "; " and reads the second segment. For attachment;
			// filename="docs/a.pdf", stripping the key and the quotes gives docs/a.pdf.
			String[] fileNames = headerInfo.split("; ");
			if (fileNames.length > 1) {
				String name = fileNames[1].replace("filename=","").replace("\"","");
				// Keeps only the part after the last / or \, so docs/a.pdf becomes a.pdf. The
				// names . and .. are rejected, and empty is returned when the header is missing or
				// has no second segment.
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				if (name.equals(".") || name.equals("..")) {
					return "";
				}
				return name;
			}
		}
		return "";
	}

	/** okHttp 下载文件*/
	public void downLoadFile(final Activity activity, final String url, final String filePath, final DownloadListener downloadListener) {
		// Writes the download into filePath, named from Content-Disposition or else from the URL
		// tail. Every listener call is posted to the UI thread.
		final Call call = getCall(activity, url);
		if(call == null)
			return;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadListener.onFailure();
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Any status other than exactly 200, including other 2xx codes, is reported as a
				// failure without reading the body.
				if (response.code() != 200) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadListener.onFailure();
						}
					});
				} else {
					InputStream inputStream = response.body().byteStream();
					final String fileName;
					String headerFileName = getHeaderFileName(response);
					if(headerFileName.equals("")){
						// The tail keeps its leading slash: /x/report.pdf gives /report.pdf, which
						// File(parent, child) joins under filePath.
						fileName = url.substring(url.lastIndexOf("/"));
					}else {
						fileName = headerFileName;
					}

					File file;
					FileOutputStream outputStream;
					try {
						file = new File(filePath, fileName);//文件路径（路径+文件名）
						// An existing file of the same name is replaced.
						if (file.exists()) file.delete();
						file.createNewFile();
						//内容写入文件
						byte[] buffer = new byte[2048];
						outputStream = new FileOutputStream(file);
						// contentLength is the size the server declared, and progress is measured
						// against it.
						long totalFilesize = response.body().contentLength();
						long sum = 0; //存放当前总共下载量
						int len;
						while ((len = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, len);
							sum += len; //累加问下载量
							// Percent done after each read of up to 2048 bytes: 1024 of 4096 bytes
							// gives 25.
							final int progress = (int) ((float) sum * 1.0f / totalFilesize * 100);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadListener.onDownLoading(progress);
								}
							});
						}
						outputStream.flush();
						outputStream.close();
						// The Uri comes from IOUtil.getShareUri rather than the raw path, and is
						// computed before switching to the UI thread.
						final Uri shareUri = IOUtil.getShareUri(activity,file);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadListener.onSuccess(shareUri);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadListener.onFailure();
							}
						});
					}
					// Closes the stream after both the success path and the failure path.
					inputStream.close();
				}
			}
		});
	}
	
	/**
	 * Saves into IOUtil.getFilePath(context)/dir_name and reports a media Uri for known
	 * extensions. The listener is called directly on the OkHttp thread and only on success;
	 * failures and non-2xx responses are not reported to it.
	 */
	public void downLoadShortFile(final Context context, final String url, final String dir_name, final DownloadListener downloadListener) {
		Call call = getCall(context, url);
		if(call == null)
			return;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				InputStream inputStream = response.body().byteStream();
				final String fileName;
				String headerFileName = getHeaderFileName(response);
				if(headerFileName.equals("")){
					// Unlike downLoadFile, the slash is skipped here, so /x/a.jpg gives a.jpg.
					fileName = url.substring(url.lastIndexOf("/")+1);
				}else {
					fileName = headerFileName;
				}
				try {
					Log.e("HttpUtil",IOUtil.getFilePath(context));
					Log.e("HttpUtil",dir_name);
					Log.e("HttpUtil",fileName);
					File file = new File(IOUtil.getFilePath(context), dir_name+"/"+fileName);//文件路径（路径+文件名）
					Log.e("HttpUtil",file.getPath());
					//内容写入文件
					boolean isSave = response.isSuccessful() && IOUtil.saveFile(inputStream, file);
					if(isSave) {
						int index = fileName.lastIndexOf('.');
						Uri uri = null;
						if(index>-1){
							// The extension is compared in lowercase with its dot, so photo.JPG
							// gives .jpg and maps to 0.
							String type = fileName.substring(index).toLowerCase();
							int fileType = -1;
							switch (type) {
								case ".jpg":
									fileType = 0;
									break;
								case ".png":
									fileType = 1;
									break;
								case ".gif":
									fileType = 2;
									break;
								case ".bmp":
									fileType = 3;
									break;
								case ".amr":
									fileType = 4;
									break;
								case ".aac":
									fileType = 5;
									break;
								case "3gp":
									fileType = 6;
									break;
								case ".3gp":
									fileType = 7;
									break;
								case ".mp4":
									fileType = 8;
									break;
								default:
									break;
							}
							// Codes 0 to 3 are images, 4 to 6 audio, and 7 to 8 video. An
							// unmatched extension, or a name with no dot, leaves uri null, and
							// null is still passed to onSuccess.
							switch (fileType) {
								case 0:
								case 1:
								case 2:
								case 3:
									uri = IOUtil.getMediaUri(context, file.getAbsolutePath(), Const.MEDIA_IMAGE);
									break;
								case 4:
								case 5:
								case 6:
									uri = IOUtil.getMediaUri(context, file.getAbsolutePath(), Const.MEDIA_AUDIO);
									break;
								case 7:
								case 8:
									uri = IOUtil.getMediaUri(context, file.getAbsolutePath(), Const.MEDIA_VIDEO);
									break;
							}
						}
						downloadListener.onSuccess(uri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				inputStream.close();
			}
		});
	}

	/**
	 * Builds a multipart/form-data POST. Its cookie jar sends only cookieStore, without the
	 * cookieTemp fallback, and keeps no cookies from the response.
	 */
	private Call getUploadCall(String url, File[] files, String[] fileNames, Map<String, String> paramsMap) {
		OkHttpClient client = new OkHttpClient().newBuilder()
				.cookieJar(new CookieJar() {
					@Override
					public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
						
					}

					@Override
					public List<Cookie> loadForRequest(HttpUrl httpUrl) {
						List<Cookie> cookies = Const.cookieStore;
						if (cookies == null) {
							cookies = new ArrayList<Cookie>();
						}
						return cookies;
					}
				})
				.build();
		MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM);
		if (files.length != 0) {
			for (int i = 0; i < files.length; i++) {
				String fileName;
				// File names are matched by index. When fileNames is shorter than files, the
				// remaining parts use each File's own name, so the two arrays need not be the same
				// length.
				if (i < fileNames.length) {
					fileName = fileNames[i];
				} else {
					fileName = files[i].getName();
				}
				// Every file goes under the same field name, so the server receives repeated
				// uploadfile parts in array order.
				builder.addFormDataPart("uploadfile", fileName,  // uploadfile 文件上传字段名
						RequestBody.create(MediaType.parse(getMediaType(fileName)), files[i]));
			}
		}
		// Plain fields follow the files, and a null map adds none. With no files and no fields,
		// OkHttp refuses to build an empty multipart body and throws.
		if (paramsMap != null) {
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				builder.addFormDataPart(entry.getKey(), entry.getValue());
			}
		}
		
		RequestBody requestBody = builder.build();
		Request request = new Request.Builder()
				.url(url)
				.post(requestBody)
				.build();
		
		return client.newCall(request);
	}

	/** okHttp 数据提交*/
	public void postNetData(final Activity activity, String url, Map<String, String> paramsMap, final UpCallBack upCallBack) {
		// Sends only form fields, as multipart, by passing empty file arrays to getUploadCall. The
		// progress and root views are toggled directly here rather than through ViewUtil.
		final ProgressBar mProgress = activity.findViewById(R.id.progress);
		final View mRootLayout = activity.findViewById(R.id.layout_root);
		Call call = getUploadCall(url, new File[0], new String[0], paramsMap);
		if(call == null)
			return;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null)
							mProgress.setVisibility(View.GONE);
						if (mRootLayout != null)
							mRootLayout.setVisibility(View.VISIBLE);
						Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final StringBuilder buffer = new StringBuilder();
				// A missing body leaves the buffer empty; filterResponse passes an empty string,
				// so afterUpLoad is then called with "".
				try {
					buffer.append(response.body().string());
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null)
							mProgress.setVisibility(View.GONE);
						if (mRootLayout != null)
							mRootLayout.setVisibility(View.VISIBLE);
						if (filterResponse(activity, buffer.toString())) {
							upCallBack.afterUpLoad(buffer.toString());
						}
					}
				});
			}
		});
	}

	/** okHttp 上传文件*/
	public void uploadFiles(final Activity activity, String url, final File[] files, final String[] fileNames, Map<String, String> paramsMap, final boolean isDeleteOriginal, final UpCallBack upCallBack) {
		// Works like postNetData with files attached; the progress views are looked up again
		// inside each UI callback.
		Call call = getUploadCall(url, files, fileNames, paramsMap);
		if(call == null)
			return;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ProgressBar mProgress = activity.findViewById(R.id.progress);
						View mRootLayout = activity.findViewById(R.id.layout_root);
						ViewUtil.showProgress(activity, mRootLayout, mProgress, false);
						Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final StringBuilder sb = new StringBuilder();
				try {
					sb.append(response.body().string());
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// Originals are deleted only when requested, on a 2xx status, and when the trimmed
				// body does not start with <, since HTML means a login or error page. Only image
				// paths are removed, and this happens on the OkHttp thread before the callback.
				if(isDeleteOriginal && response.isSuccessful() && !sb.toString().trim().startsWith("<")){
					//删除原图片文件
					for (File file : files){
						if (BitmapUtil.isImage(file.getPath()))
							file.delete();
					}
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ProgressBar mProgress = activity.findViewById(R.id.progress);
						View mRootLayout = activity.findViewById(R.id.layout_root);
						ViewUtil.showProgress(activity, mRootLayout, mProgress, false);
						if (filterResponse(activity, sb.toString())) {
							upCallBack.afterUpLoad(sb.toString());
						}
					}
				});
			}
		});
	}

	/**
	 * Callback-only variant: no views and no filterResponse, and afterUpLoad runs on the OkHttp
	 * thread. When isDeleteOriginal is set, every file, not just images, is deleted as soon as any
	 * response arrives, whatever its status. Failures are only printed.
	 */
	public void uploadFiles_context(final Context context, String url, final File[] files, final String[] fileNames, Map<String, String> paramsMap, final boolean isDeleteOriginal, final UpCallBack upCallBack) {
		Call call = getUploadCall(url, files, fileNames, paramsMap);
		if(call == null)
			return;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if(isDeleteOriginal){
						for (File file : files){
							file.delete();
						}
					}
					upCallBack.afterUpLoad(response.body().string());
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Guesses the MIME type from the file name's extension through the JDK file-name map; names it
	 * does not know fall back to application/octet-stream.
	 */
	private static String getMediaType(String fileName) {
		final String type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
		return type == null ? "application/octet-stream" : type;
	}

	/** 用Socket的 Connect 方法 true ：只检查端口,false:不能访问指定端口号*/
	public static boolean serverIsOnLine(String ip, String port) {
		// Checks reachability by opening a TCP connection with a 5-second timeout, blocking the
		// calling thread meanwhile. A non-numeric port, an unknown host or a refused connection
		// all give false.
		Socket connect = new Socket();
		try {
			connect.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 5 * 1000);
			connect.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 返回响应码检测 SSL支持情况 true ：有效,false:无效*/
	public static boolean isHttpsSupported(String host,String port) {
		// Probes with a GET over HTTPS and accepts response codes 200 through 399. Any exception,
		// such as a handshake failure or a timeout, returns false.
		HttpsURLConnection httpsConn;
		int responseCode;
		int min;
		int max;
		min = 200;
		max = 399;
		try {
			if (!host.startsWith("https://")){
				if (host.startsWith("http://")) {
					host = "https://" + host.substring(7);
				} else {
					host = "https://" + host;
				}
			}
			URL url = new URL(host+":"+port);
			httpsConn = (HttpsURLConnection) url.openConnection();
			httpsConn.setRequestMethod("GET");
			httpsConn.setConnectTimeout(5000);
			httpsConn.setReadTimeout(5000);
			httpsConn.connect();
			responseCode = httpsConn.getResponseCode();
			//disconnect
			httpsConn.disconnect();
			//Validate the response code
			if (min <= responseCode && responseCode <= max) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/** 主服务器域名拼接*/
	public static String getUrlHost(){
		// Builds the base URL from the Const server settings. It may probe HTTPS over the network,
		// so it can block for the probe's timeouts.
		String hostStr = "";
		if(Const.SERVER_PROTOCOL == null || Const.SERVER_PROTOCOL.equals("") || Const.SERVER_HOST == null || Const.SERVER_HOST.equals("")) {
			// Without a saved protocol, the scheme is discovered. If the probe succeeds, the URL
			// uses https on SERVER_PORT_SSL, with the port dropped when it is empty or 443.
			// Otherwise it uses http with SERVER_PORT always appended. With no host at all, the
			// result is the empty string.
			if (Const.SERVER_HOST != null && !Const.SERVER_HOST.equals("")) {
				if (isHttpsSupported(Const.SERVER_HOST,Const.SERVER_PORT_SSL)) {//true https,false http
					hostStr = "https://" + Const.SERVER_HOST + (Const.SERVER_PORT_SSL.equals("") || Const.SERVER_PORT_SSL.equals("443") ? "" : ":" + Const.SERVER_PORT_SSL);
				} else {
					hostStr = "http://" + Const.SERVER_HOST+":"+Const.SERVER_PORT;
				}
			}
		}else {
			//可能设置的是https协议，验证一下
			if (Const.SERVER_PROTOCOL.startsWith("https://") && !isHttpsSupported(Const.SERVER_HOST,Const.SERVER_PORT_SSL)) {
				// A failed probe downgrades the shared Const.SERVER_PROTOCOL itself, so later
				// calls build http URLs without probing again.
				Const.SERVER_PROTOCOL = "http://";
			}
			hostStr = Const.SERVER_PROTOCOL+Const.SERVER_HOST;
			if(Const.SERVER_PROTOCOL.startsWith("https://")){
				if(Const.SERVER_PORT_SSL!=null && !Const.SERVER_PORT_SSL.equals("") && !Const.SERVER_PORT_SSL.equals("443")){
					hostStr += ":"+Const.SERVER_PORT_SSL;
				}
			}else if(Const.SERVER_PROTOCOL.startsWith("http://")){
				if(Const.SERVER_PORT!=null && !Const.SERVER_PORT.equals("") && !Const.SERVER_PORT.equals("80")){
					hostStr += ":"+Const.SERVER_PORT;
				}
			}
		}
		return hostStr;
	}
}
