/*
 * Wraps OkHttp for GET requests, file downloads and multipart uploads, and adds string helpers for
 * MD5 digests and URL encoding. Each request method builds a fresh client through getCall or
 * getUploadCall, and both send the cookies held in Const.cookieStore. getCall can also replace
 * that list and persist it through IOUtil when a response sets cookies. Calls are enqueued on
 * OkHttp's background threads; the Activity variants post toasts, progress hiding and listener
 * calls to the UI thread, while the Context variants call back on the network thread. getNetData,
 * getNetData_context and uploadFiles pass responses through filterResponse, which sends HTML error
 * or login pages to a dialog or LoginActivity instead of the callback.
 */
package cn.elnevo.rtoaapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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
 * Description: 对网络的操作和网络数据的解析和文件的下载。
 */
public class HttpUtil {


	/**
	 * MD5加密，32位
	 * @param str
	 * @return
	 */
	public static String md5 (String str){
		// Hashes the bytes of str in the platform default charset and writes each digest byte as
		// two hex digits, then uppercases the result; if MD5 is unavailable, the input itself
		// comes back uppercased.
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());
			byte[] digest = md5.digest();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < digest.length; i++) {
				// Java bytes are signed, so a digest byte 0xAB arrives as -85, and adding 256
				// turns it back into 171, which prints as "ab".
				int v = digest[i];
				if (v < 0) {
					v += 256;
				}
				// Values below 16 get a leading zero so every byte takes exactly two characters,
				// e.g. 10 becomes "0a", giving a 32-character digest.
				if (v < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(v));
			}
			str = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str.toUpperCase();
	}


	/**
	 * Percent-encodes as UTF-8 form data, so spaces become '+'. An empty string comes back
	 * unchanged, and if encoding fails the original text is returned.
	 */
	public static String encodeURL(String source){
		if(!source.equals(""))
			try {
				source= URLEncoder.encode(source, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		return source;
	}
	/**
	 * Reverses encodeURL, turning '+' into a space and %XX sequences into UTF-8 characters; on a
	 * malformed sequence the input is returned as is.
	 */
	public static String decodeURL(String str){
		try {
			str=URLDecoder.decode(str,"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 对返回的数据进行处理
	 * @param context
	 * @param response http的response数据
	 * @return true：数据有效，false：数据无效
	 */
	public static boolean filterResponse(Context context,String response){

		// Leading whitespace is trimmed first, so a page with blank lines before its tag is still
		// caught. The checks are case-sensitive prefix tests, and anything that matches neither
		// prefix counts as valid data.
		String result=response.trim();

		if (result.startsWith("<html>")){
			DialogUtil.errorShow(context,result);
			return false;
		} else if(result.startsWith("<!DOCTYPE")){
			// A DOCTYPE page that contains the username label is taken as the login form, so
			// LoginActivity is opened instead of the error dialog.
			if(result.contains("用户名")){
				//校验用户登录
				context.startActivity(new Intent(context,LoginActivity.class));
			}else{
				DialogUtil.errorShow(context,result);
			}
			return false;
		}
		return true;
	}

	/**
	 * 读取返回HTML信息中的表头
	 *
	 * @param str 返回的信息
	 * @return
	 */
	private static String readHtml(String str) {
		// Takes the text from the header div's opening tag up to its first closing </div>, then
		// the same for the content-container div, and joins the two. Because of start > 0, a
		// marker at index 0 is ignored. When neither piece is found, the whole input is returned.
		String s = "";
		int start = 0;
		int end = 0;
		start = str.indexOf("<div id=\"header\">");
		end = str.indexOf("</div>", start);
		if (start > 0 && end > start) {
			s = s + str.substring(start, end);
		}
		start = str.indexOf("<div class=\"content-container\">");
		end = str.indexOf("</div>", start);
		if (start > 0 && end > start) {
			s = s + str.substring(start, end);
		}
		if (s.equals("")) {
			return str;
		} else {
			return s;
		}
	}

	/**
	 * Encodes to UTF-8 bytes and decodes them with the same charset; null comes back if UTF-8 is
	 * reported unsupported.
	 */
	private static String toUtf8(String str) {
		String result = null;
		try {
			result = new String(str.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 创建一个Call对象，socket未被建立
	 *
	 * @param address 网络地址
	 * @return
	 */
	public Call getCall(final Context context,String address,final boolean isSaveCookie) {
		// A new OkHttpClient is built on every call, so no connection pool is shared between
		// requests; cookies in Const.cookieStore are the only state carried across.
		OkHttpClient client = new OkHttpClient().newBuilder()
				.cookieJar(new CookieJar() {
					@Override
					public List<Cookie> loadForRequest(HttpUrl url) {
						// Every request sends the whole stored list, whatever the url; when
						// nothing is stored, no cookies are sent.
						return Const.cookieStore != null ? Const.cookieStore : new ArrayList<Cookie>();
					}

					@Override
					public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
						// With isSaveCookie set, this response's cookies replace Const.cookieStore
						// outright instead of merging with it, and their string forms are handed
						// to IOUtil.saveCookie.
						if (isSaveCookie) {
							Const.cookieStore = cookies;
							// A set is used, so identical cookie strings are stored only once.
							HashSet<String> sets = new HashSet<String>();
							for (Cookie cookie : cookies) {
								sets.add(cookie.toString());
							}
							IOUtil.saveCookie(context, sets);
						}
					}
				})
				.build();
		// A plain GET; OkHttp's url() throws IllegalArgumentException when address is not a valid
		// http or https URL.
		Request request = new Request.Builder()
				.url(address)
				.build();
		// The Call is returned without being executed, so the caller chooses enqueue or execute.
		return client.newCall(request);
	}

	/**
	 * 根据网络地址获取网络数据，会显示ProgressBar
	 *
	 * @param activity  Activity
	 * @param address   网络地址
	 * @param getData 获取完数据的回调
	 */

	public void getNetData(final Activity activity,
						   String address, boolean isSaveCookie,final GetData getData) {
		// Looked up before the request so the callbacks can hide the progress indicator; if either
		// view is missing from the layout, hiding is skipped.
		final ProgressBar mProgress = activity.findViewById(R.id.progress);
		final View mRootLayout = activity.findViewById(R.id.layout_root);
		// A prefix check only: https also passes, and any other address is rejected with a toast
		// before a request is made.
		if (!address.startsWith("http")) {
			Toast.makeText(activity, "请求的网络地址头http有误！", Toast.LENGTH_LONG).show();
			return;
		}

		Call call=getCall(activity,address,isSaveCookie);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null && mRootLayout != null)
							ViewUtil.showProgress(activity, mRootLayout, mProgress, false);
						// An exception message of exactly "timeout" gets a fixed timeout toast;
						// any other failure shows its own message.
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
				// The body is read in full on the network thread, because Android does not allow
				// network reads on the UI thread. The text decoded here uses the default charset
				// and serves only filtering; the raw bytes go to getData.
				final byte[] bytes=response.body().bytes();
				final StringBuilder responseText = new StringBuilder(new String(bytes));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null && mRootLayout != null) {
							ViewUtil.showProgress(activity, mRootLayout, mProgress, false);
						}
						if (filterResponse(activity, responseText.toString()))
							getData.getBytes(bytes);
					}
				});
			}

		});


	}

	/**
	 * 不刷新界面的访问的接口
	 * @param context
	 * @param address
	 * @param getData
	 */
	public void getNetData_context(Context context,
								   String address, final GetData getData){
		// Cookies are never saved and failures are only logged. filterResponse and getData run on
		// OkHttp's background thread, so getData must switch threads before touching views.
		Call call=getCall(context,address,false);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				byte[] bytes=response.body().bytes();
				StringBuilder responseText = new StringBuilder(new String(bytes));
				if (filterResponse(context, responseText.toString()))
					getData.getBytes(bytes);
			}
		});
	}


	/**
	 * 根据response中header的Content-Disposition得到文件名
	 *
	 * @param response
	 * @return
	 */
	private static String getHeaderFileName(Response response) {
		// Splits the header on "; " and takes the second piece, then strips a filename= prefix and
		// the quotes. E.g. attachment; filename="a/b.pdf" gives the pieces attachment and
		// filename="a/b.pdf", which become b.pdf after fileNameOnly. With no header or a single
		// piece, the empty result makes callers fall back to the URL.
		String header = response.header("Content-Disposition");
		if (!TextUtils.isEmpty(header)) {
			header.replace("attachment;filename=", "");
			header.replace("filename*=utf-8", "");
			String[] strings = header.split("; ");
			if (strings.length > 1) {
				header = strings[1].replace("filename=", "");
				header = header.replace("\"", "");
				return fileNameOnly(header);
			}
		}
		return "";
	}

	/**
	 * 取路径中最后一段作为文件名
	 *
	 * @param name
	 * @return
	 */
	private static String fileNameOnly(String name) {
		// Keeps the text after whichever slash or backslash comes last; with neither, max(-1, -1)
		// + 1 is 0 and the whole name is kept, e.g. "dir\x.txt" gives "x.txt". Rejecting "." and
		// ".." stops the name from pointing at the target folder or its parent.
		String result = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (result.equals(".") || result.equals("..")) {
			return "";
		}
		return result;
	}

	/**
	 * 下载文件（打开文件下载界面）
	 *
	 * @param activity
	 * @param address
	 * @param path
	 * @param downloadListener
	 */
	public void downLoadFile(final Activity activity, final String address, String path,
											 final DownloadListener downloadListener) {
		// Returns without notifying the listener when IOUtil.checkPermission reports the storage
		// permission as missing.
		if (!IOUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
			return;
		}
		Call call=getCall(activity,address,false);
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
				// Only status 200 counts; any other code reports failure before any file is
				// created.
				if (response.code() != 200) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadListener.onFailure();
						}
					});
					return;
				}
				InputStream inputStream = response.body().byteStream();
				String fileName = getHeaderFileName(response);
				if (fileName.equals("")) {
					// The substring keeps the slash, e.g. "/report.pdf", and fileNameOnly strips
					// it to "report.pdf".
					fileName = fileNameOnly(address.substring(address.lastIndexOf("/")));
				}
				try {
					File file = new File(path,
							fileName);
					// An existing file with the same name is replaced.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					byte[] buf = new byte[2048];
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					long sum = 0;
					// Progress is sum / length * 100, truncated; e.g. 1024 of 4096 bytes gives 25.
					long length=response.body().contentLength();
					while (true) {
						int len = inputStream.read(buf);
						if (len == -1) {
							break;
						}
						fileOutputStream.write(buf, 0, len);
						sum += len;
						final int progress = (int) ((float) (sum) / (float) (length) * 100);
						// One Runnable is posted for each chunk of up to 2048 bytes, so the
						// listener gets many updates, each on the UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadListener.onDownLoading(progress);
							}
						});

					}
					fileOutputStream.flush();
					fileOutputStream.close();
					// The share Uri is obtained on the network thread; only the listener call is
					// posted to the UI thread.
					final Uri uri = IOUtil.getShareUri(activity, file);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadListener.onSuccess(uri);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// On any write error the partial file is removed before the failure is
					// reported.
					new File(path, fileName).delete();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadListener.onFailure();
						}
					});
				}

				inputStream.close();

			}
		});


	}

	/**
	 * 下载小文件（存在IOUtil.getFilePath(context)下的folder+文件名）
	 *
	 * @param address
	 * @param folder
	 * @param downloadListener
	 */
	public void downLoadShortFile(final Context context, final String address, final String folder, final DownloadListener downloadListener) {

		// Saves under IOUtil.getFilePath(context) plus folder. Failures, non-2xx codes and save
		// errors are only logged or dropped, so the listener hears only of success, on OkHttp's
		// background thread.
		Call call=getCall(context,address,false);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				InputStream inputStream = response.body().byteStream();
				String fileName = getHeaderFileName(response);
				if (fileName.equals(""))
					fileName = fileNameOnly(address.substring(address.lastIndexOf("/") + 1));


				Uri uri = null;
				try {
					Log.e("HttpUtil", IOUtil.getFilePath(context));
					Log.e("HttpUtil", folder);
					Log.e("HttpUtil", fileName);
					File file = new File(IOUtil.getFilePath(context), folder + "/" + fileName);
					Log.e("HttpUtil", file.getPath());

					// isSuccessful accepts any 2xx code, and because && short-circuits,
					// IOUtil.saveFile writes the file only once that check passes.
					if (response.isSuccessful() && IOUtil.saveFile(inputStream, file)) {
						// The lowercased suffix from the last dot picks a media kind: jpg, png,
						// gif and bmp map to image, amr and aac to audio, .3gp and mp4 to video.
						// E.g. "Photo.JPG" gives ".jpg", then type 0, then an image Uri from
						// IOUtil.getMediaUri. Other suffixes, or names without a dot, leave uri
						// null, and onSuccess still runs with null.
						int index = fileName.lastIndexOf('.');
						if (index > -1) {
							String suffix = fileName.substring(index).toLowerCase();
							int fileType = -1;
							switch (suffix) {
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


							}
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
	 * 创建一个上传文件的Call（不保存cookie）
	 *
	 * @param address 连接网址
	 * @param files   需要上传的文件
	 * @param names   文件名（列表）
	 * @param param   请求参数
	 * @return
	 */
	private Call getUploadCall(String address,
								File[] files, String[] names, Map<String, String> param) {
		// The jar sends the stored cookies but ignores those set by the upload response, so
		// uploads never change Const.cookieStore.
		OkHttpClient client=new OkHttpClient().newBuilder().cookieJar(new CookieJar() {
			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				return Const.cookieStore!=null?Const.cookieStore:new ArrayList<Cookie>();
			}
		}).build();
		MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM);
		// Each file becomes a part named uploadfile, named by the entry at the same index in
		// names, or by its own file name when names is shorter. E.g. two files with names
		// {"a.jpg"} are sent as a.jpg and the second file's own name. The MIME type is guessed
		// from that name. files and names must not be null, but names may be empty.
		if (files.length != 0) {
			for (int i = 0; i < files.length; i++) {
				String name = i < names.length ? names[i] : files[i].getName();
				builder.addFormDataPart("uploadfile", name,
						RequestBody.create(MediaType.parse(getMediaType(name)), files[i]));
			}
		}
		// Extra fields go in as plain form parts after the files; param may be null.
		if (param != null) {
			for (Map.Entry<String, String> entry : param.entrySet()) {
				builder.addFormDataPart(entry.getKey(), entry.getValue());
			}

		}

		final Request request = new Request.Builder()
				.url(address)
				.post(builder.build())
				.build();
		return client.newCall(request);
	}

	/**
	 * 上传文件函数---附带文件（文件类型不固定）
	 *
	 * @param activity         当前activity
	 * @param address          链接地址
	 * @param files            上传的文件
	 * @param names            文件在服务器上的文件名
	 * @param param            其它请求参数
	 * @param isDeleteOriginal 在上传后是否删除原图，适用于图片
	 */
	public void uploadFiles(final Activity activity, String address,
							final File[] files, String[] names, Map<String, String> param, final boolean isDeleteOriginal, final UpCallBack upCallBack) {
		// On failure the progress indicator is hidden and the exception message is toasted, both
		// on the UI thread.
		Call call=getUploadCall(address,files,names,param);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressBar pb = activity.findViewById(R.id.progress);
						View view = activity.findViewById(R.id.layout_root);
						ViewUtil.showProgress(activity, view, pb, false);
						Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on the network thread; a NullPointerException during the read
				// is caught and leaves the text empty.
				final StringBuilder responseText = new StringBuilder();
				try {
					responseText.append(response.body().string());

				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// Originals are deleted only after a successful response that is not an error page,
				// and only when they are images.
				if (isDeleteOriginal && response.isSuccessful() && !responseText.toString().trim().startsWith("<")) {
					for (File f : files) {
						if (BitmapUtil.isImage(f.getPath())) {
							f.delete();
						}
					}

				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressBar pb = activity.findViewById(R.id.progress);
						View view = activity.findViewById(R.id.layout_root);
						ViewUtil.showProgress(activity, view, pb, false);
						// An empty text passes filterResponse, so afterUpLoad can receive an empty
						// string.
						if (filterResponse(activity, responseText.toString())) {
							upCallBack.afterUpLoad(responseText.toString());
						}
					}
				});
			}
		});

	}

	/**
	 * When isDeleteOriginal is set, every original file is deleted, with or without a successful
	 * status and with no image check. The raw body then goes to afterUpLoad on the background
	 * thread without filterResponse. Failures are only logged.
	 */
	public void uploadFiles_context(final Context context, String address,
									final File[] files, String[] names, Map<String, String> param, final boolean isDeleteOriginal, final UpCallBack upCallBack) {
		Call call=getUploadCall(address,files,names,param);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if (isDeleteOriginal) {
						for (File f : files) {
							f.delete();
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
	 * 获取文件的MIME类型
	 *
	 * @param name 文件名
	 * @return
	 */
	private static String getMediaType(String name) {
		// Guesses the MIME type from the file extension with the platform's built-in map, e.g.
		// "a.jpg" gives image/jpeg; unknown extensions fall back to application/octet-stream.
		String type = URLConnection.getFileNameMap().getContentTypeFor(name);
		if (type == null)
			type = "application/octet-stream";
		return type;
	}

	/**
	 * 检查服务器是否在线（返回码为200）
	 *
	 * @param url
	 * @return
	 */
	public static boolean serverIsOnLine(String url) {
		// Blocks the calling thread, so it must run off the UI thread; only a 5-second connect
		// timeout is set. Any exception, including a malformed URL or an unreachable host, returns
		// false, and so does any code other than 200, e.g. 204 or 404.
		int code;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			code = connection.getResponseCode();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return code == 200;
	}


	/**
	 * 获取并请求回调--get请求
	 */
	public interface GetData {
		/**
		 * 当获取到了请求的正确返回后触发此回调
		 *
		 * @param bytes 返回的数据
		 */
		void getBytes(byte[] bytes);
	}

	/**
	 * 已经请求的回调
	 */
	public interface DoCallBack {
		/**
		 * 已经发出请求后触发的回调
		 */
		void doSomething();
	}

	/**
	 * 下载文件的回调
	 */
	public interface DownloadListener {
		/**
		 * 当文件下载进度发生变化时触发
		 *
		 * @param progress
		 */
		void onDownLoading(int progress);

		/**
		 * 当下载成功时回调，uri代表下载好的文件uri
		 *
		 * @param uri 下载好的文件uri
		 */
		void onSuccess(Uri uri);


		/**
		 * 当下载失败时触发
		 */
		void onFailure();
	}

	/**
	 * 当请求上传文件后回调
	 */
	public interface UpCallBack {
		/**
		 * 上传到服务器回调,responseText代表服务器返回的数据
		 * @param responseText
		 */
		void afterUpLoad(String responseText);
	}
}
