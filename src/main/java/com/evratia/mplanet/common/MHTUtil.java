/*
 * Turns an MHT archive into plain files in its own folder. One pass over the MIME parts writes
 * each non-html part to a file and records which file each Content-Location went to. A final
 * substitution then rewrites those locations in the kept html text before the html is saved.
 */
package com.evratia.mplanet.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * <pre>
 * mht(MIME multipart/related) 파일을 WebView 에서 열 수 있는 html 파일로 변환하는 클래스
 * </pre>
 */
public class MHTUtil {

	/**
	 * mht 파일의 text/html 부분을 같은 폴더의 html 파일로, 나머지 부분(이미지, 스타일 시트)은
	 * 각각의 파일로 저장하고 html 의 Content-Location 참조를 저장한 파일로 바꾼다.
	 *
	 * @param mhtPath : 변환할 mht 파일 경로
	 * @return String : 만들어진 html 파일 경로
	 */
	public static String exportHtml(String mhtPath) throws IOException, MessagingException {
		File mhtFile = new File(mhtPath);
		File dir = mhtFile.getParentFile();
		// Drops only the last extension: "report.v2.mht" gives "report.v2".
		String baseName = mhtFile.getName().replaceFirst("\\.[^.]*$", "");

		InputStream is = new FileInputStream(mhtFile);
		MimeMultipart multipart;
		try {
			MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties()), is);
			multipart = new MimeMultipart(message.getDataHandler().getDataSource());

			String html = null;
			// Content-Location -> 저장한 파일명
			Map<String, String> resources = new LinkedHashMap<String, String>();

			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart part = multipart.getBodyPart(i);
				ContentType contentType = new ContentType(part.getContentType());

				if (html == null && contentType.match("text/html")) {
					String charset = contentType.getParameter("charset");
					// A part without a charset parameter is read as UTF-8. Only the first html
					// part is kept; later html parts are saved like resources.
					html = new String(Util.readAll(part.getInputStream()), charset == null ? "UTF-8" : charset);
					continue;
				}

				String[] locations = part.getHeader("Content-Location");
				String location = locations == null ? null : locations[0];
				// The index i keeps names unique. For example, part 2 at "images/logo 1.png" in
				// "doc.mht" becomes "doc_2_logo_1.png".
				String fileName = baseName + "_" + i + "_" + (location == null ? "part" : location.replaceAll("^.*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_"));

				OutputStream os = new FileOutputStream(new File(dir, fileName));
				try {
					os.write(Util.readAll(part.getInputStream()));
				} finally {
					os.close();
				}

				if (location != null) {
					resources.put(location, fileName);
				}
			}

			// Resource files already written stay on disk when this is thrown.
			if (html == null) {
				throw new MessagingException("No text/html part in " + mhtPath);
			}

			for (Map.Entry<String, String> resource : resources.entrySet()) {
				// Plain substring replacement in part order, so a location that is a prefix of a
				// later one is replaced first.
				html = html.replace(resource.getKey(), resource.getValue());
			}

			File htmlFile = new File(dir, baseName + ".html");
			OutputStream os = new FileOutputStream(htmlFile);
			try {
				// Written as UTF-8 whatever charset the part declared.
				os.write(html.getBytes("UTF-8"));
			} finally {
				os.close();
			}

			return htmlFile.getAbsolutePath();
		} finally {
			is.close();
		}
	}

}
