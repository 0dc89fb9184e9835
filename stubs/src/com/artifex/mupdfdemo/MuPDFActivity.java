// Stand-in for com.artifex.mupdfdemo.MuPDFActivity, the MuPDF viewer the readers open for PDF
// issues; it does not render. It takes the readers' extras ("bookurl": the PDF part,
// "pdf_page_offset": the page inside it), fetches the part with the app's PDFDownloader, shows
// the file and the page it is at, turns pages by taps on the right or left half of the screen,
// and on leaving keeps the readers' contract: bkconfig's "pdf_page_offset" = pages moved,
// Tools.IS_PDF_BACK_READACTIVITY, and Tools.IS_PDF_BACK_READACTIVITY_READ_NEXT when the reader
// ran past the part's last page.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.teldadex.adapter.PDFDownloader;
import cn.com.teldadex.utils.Tools;

import com.raldavan.kind52_295.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFActivity extends Activity {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
	private ProgressBar progress;
	private TextView docNameText, pageNumber;
	private int startPage, currentPage, pageCount;
	private boolean readNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_pdf);
		progress = (ProgressBar) findViewById(R.id.download_pdf_progress);
		docNameText = (TextView) findViewById(R.id.docNameText);
		pageNumber = (TextView) findViewById(R.id.pageNumber);

		String bookurl = getIntent().getStringExtra("bookurl");
		startPage = getIntent().getIntExtra("pdf_page_offset", 0);
		currentPage = startPage;
		docNameText.setText(bookurl);
		PDFDownloader.getinstace(getApplicationContext()).download(bookurl, new PDFDownloader.PDFDownloaderListener() {
			@Override
			public void onProgress(final int percent) {
				runOnUiThread(() -> progress.setProgress(percent));
			}

			@Override
			public void onDownloadFinished(final String path) {
				final int count = countPages(path);
				runOnUiThread(() -> opened(path, count));
			}

			@Override
			public void onError() {
				runOnUiThread(() -> pageNumber.setText(R.string.cannot_open_document));
			}
		});
	}

	/**
	 * Counts uncompressed /Type /Page objects in the raw bytes, so pages inside object streams are
	 * missed, where MuPDF reads the page tree.
	 */
	private static int countPages(String path) {
		try {
			Matcher m = PAGE.matcher(new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1"));
			int count = 0;
			while (m.find()) {
				count++;
			}
			return count;
		} catch (IOException e) {
			return 0;
		}
	}

	private void opened(String path, int count) {
		progress.setProgress(100);
		if (count == 0) {
			pageNumber.setText(R.string.cannot_open_document);
			return;
		}
		pageCount = count;
		currentPage = Math.max(0, Math.min(startPage, pageCount - 1));
		docNameText.setText(path);
		showPage();
	}

	private void showPage() {
		pageNumber.setText((currentPage + 1) + " / " + pageCount);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && pageCount > 0) {
			if (event.getX() < getWindow().getDecorView().getWidth() / 2) {
				if (currentPage > 0) {
					currentPage--;
					showPage();
				}
			} else if (currentPage < pageCount - 1) {
				currentPage++;
				showPage();
			} else {
				// 读到本PDF最后一页后继续翻页：返回并打开后续页所在的PDF
				readNext = true;
				finish();
			}
		}
		return true;
	}

	@Override
	public void finish() {
		getSharedPreferences("bkconfig", MODE_PRIVATE).edit().putInt("pdf_page_offset", currentPage - startPage).commit();
		Tools.IS_PDF_BACK_READACTIVITY = true;
		Tools.IS_PDF_BACK_READACTIVITY_READ_NEXT = readNext;
		super.finish();
	}
}
