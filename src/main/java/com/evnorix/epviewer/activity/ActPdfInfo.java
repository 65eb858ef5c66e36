/*
 * Opens the PDF whose path comes from the launching intent and lists its metadata, page count,
 * status flags and outline tree as rows added to the content layout. onCreate initialises the
 * library, opens the document with an optional password and either shows an error text or calls
 * initContent. initContent adds the label/value rows through addRow, then walks the outline
 * recursively with processTOC, which adds one indented line per entry through addRowToC.
 * setContentShown swaps the progress view for the content view once the rows are built, and
 * onDestroy closes the document opened in onCreate.
 */
package com.evnorix.epviewer.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.util.Debug;

public class ActPdfInfo extends ActBase1
{
	private static final String TAG 		= ActPdfInfo.class.getSimpleName();
	/**
	 * Intent extra keys: the file path is required and the password is optional.
	 */
	private static final String ARG_PDF_FILE = "pdf_path";
	private static final String ARG_PDF_PASS = "pdf_password";
	
	private View			progressContainer;
	private View			contentContainer;
	private LinearLayout	content;
	private TextView		contentText;
	/**
	 * Which container is visible; it starts false, so the first setContentShown(true, ...) call
	 * takes effect.
	 */
	private boolean			contentShow;
	/**
	 * Opened in onCreate and closed in onDestroy; every row is read from it in between.
	 */
	private Document		document;
	
	/**
	 * Get pdf file from intent
	 * @return 	pdf file path from intent, or null if no file given in intent
	 */
	private String getPdfFile()
	{
		return getIntent().getStringExtra(ARG_PDF_FILE);
	}
	
	/**
	 * Returns the password extra or null; onCreate turns null into an empty password.
	 */
	private String getPdfPassword()
	{
		return getIntent().getStringExtra(ARG_PDF_PASS);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pdf_info);
		
		this.progressContainer = findViewById(R.id.progress_container);
		this.contentContainer 	= findViewById(R.id.content_container);
		this.content 			= (LinearLayout) contentContainer.findViewById(R.id.content);
		this.contentText 		= (TextView) contentContainer.findViewById(R.id.content_text);

		// TODO: test
		getIntent().getStringExtra("pdfFile");
		int		errCode			= 0;
		
		document = new Document();

		Debug.measure("Global.Init - start");
		{
			// The library is initialised before the document is opened or queried below.
			Global.Init(this);
		}
		Debug.measure("Global.Init - end");
		
		if (!document.IsOpened())
		{
			String	pdfFile = getPdfFile();
			String	pdfPass = getPdfPassword();

			// A missing password still opens, as an empty one; a missing path ends onCreate with
			// an exception.
			if 		(pdfPass == null) 	pdfPass = "";
			if      (pdfFile == null) 	throw new IllegalArgumentException("No PDF specified");

			Debug.measure("Document.Open - start");
			{
				errCode = document.Open(pdfFile, pdfPass);
			}
			Debug.measure("Document.Open - end");
			
			// Open returns 0 on success; any other code shows the error text and skips
			// initContent, so no rows are added.
			if (errCode != 0)
			{
				setContentShown(true, true);
				setContentText("cant open pdf");
				return;
			}
		}

		
		Debug.measure("initContent - start");
		initContent(savedInstanceState);
		Debug.measure("initContent - end");
		
		// The content is revealed with a fade only after all rows and outline lines exist.
		setContentShown(true, true);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Close is called only on an opened document, so a failed open is never closed.
		if (document.IsOpened())
		{
			Debug.measure("Document.Close - start");
			{
				document.Close();
			}
			Debug.measure("Document.Close - end");
			
			document = null;
		}
		
		progressContainer	= null;
		contentContainer	= null;
		contentShow			= false;
	}

	/**
	 * Fill content with document meta data and table of contents
	 * @param savedInstanceState
	 */
	private void initContent(Bundle savedInstanceState)
	{
        // Rows appear in call order: eight info-dictionary entries, a separator row, then page
        // count and two flags converted to text.
        Debug.measure("initContent - rows - start");
        
        addRow("Title", 			document.GetMeta("Title"));
        addRow("Author", 			document.GetMeta("Author"));
        addRow("Subject", 			document.GetMeta("Subject"));
        addRow("Keywords", 			document.GetMeta("Keywords"));
        addRow("Creator", 			document.GetMeta("Creator"));
        addRow("Producer", 			document.GetMeta("Producer"));
        addRow("CreationDate", 		document.GetMeta("CreationDate"));
        addRow("ModDate", 			document.GetMeta("ModDate"));
        
        addRow("----- -----", 		"----- ----- ----- -----");
        
        addRow("Page Count", 		""+document.GetPageCount());
        addRow("Is opened", 		""+document.IsOpened());
        addRow("Is encrypted", 		""+document.IsEncrypted());
        
        Debug.measure("initContent - rows - end");
        
        Debug.measure("initContent - TOC - end");
        // The outline walk starts at the top-level entries with indent level 0.
        processTOC(this.document, this.document.GetOutlines(), 0);
        Debug.measure("initContent - TOC - end");
	}

	/**
	 * Switch between progress and content views
	 * @param contentShow
	 * @param animate
	 */
	public void setContentShown(boolean contentShow, boolean animate)
	{
		// Repeated calls with the current state return at once, so no fade is replayed.
		if (this.contentShow == contentShow) return;
		this.contentShow = contentShow;
		
		if (contentShow)
		{
			if (animate)
			{
				// Both fades start together, and the visibility change right after takes effect
				// while they play.
				progressContainer	.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				contentContainer	.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in ));	
			}
			else
			{
				// Without animation, any running fade is cleared so the views switch at once.
				progressContainer.clearAnimation();
				contentContainer.clearAnimation();
			}
			
			progressContainer.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
		}
		else
		{	
			if (animate)
			{
				progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in ));
				contentContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			}
			else
			{
				progressContainer.clearAnimation();
				contentContainer.clearAnimation();
			}
			
			progressContainer.setVisibility(View.VISIBLE);
			contentContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Depth-first walk: each entry is added before its children, then the loop moves to its next
	 * sibling. Example: A with child A1, then B gives the lines A (level 0), A1 (level 1), B
	 * (level 0).
	 */
	public void processTOC(Document doc, Document.Outline ol, int nLevel)
	{
		if (ol == null) return;
		
		do
		{
			Document.Outline	child = ol.GetChild();
			// The destination returned by GetDest is shown as the page.
			String title = String.format("%s [page:%s]", ol.GetTitle(), ol.GetDest());
			
			addRowToC(title, nLevel);
			
			if (child != null) processTOC(doc, child, nLevel + 1);
			ol = ol.GetNext();
		}
		while(ol != null);
	}
	
	/**
	 * Set string to text view showing as main content
	 * @param text
	 */
	private void setContentText(CharSequence text)
	{
		contentText.setText(text);
	}
	
	/**
	 * Add new label -> value row onto content
	 * @param label
	 * @param value
	 */
	private void addRow(String label, String value)
	{
		// Label and value share the row by weight, 2 to 8, from a width of 0. After margins the
		// label gets 20% and the value 80%, so on 1000 px the split is 200 and 800.
		LinearLayout	row 		= new LinearLayout(this);
		TextView		labelView 	= new TextView(this);
		TextView		valueView 	= new TextView(this);
		
		row.setOrientation(LinearLayout.HORIZONTAL);
		
		labelView.setTextAppearance(this, android.R.style.TextAppearance_Holo_Large_Inverse);
		valueView.setTextAppearance(this, android.R.style.TextAppearance_Holo_Large_Inverse);
		
		labelView.setText(label);
		valueView.setText(value);
		
		labelView.setGravity(Gravity.RIGHT);
		labelView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		LinearLayout.LayoutParams llp 	= (LinearLayout.LayoutParams) labelView.getLayoutParams();
		llp.weight 						= 2;
		llp.leftMargin 					= 50;
		labelView.setLayoutParams(llp);
		row.addView(labelView);
		
		valueView.setGravity(Gravity.LEFT);
		// The copy keeps the label's width of 0 and its left margin; only the weight becomes 8.
		llp 							= new LinearLayout.LayoutParams(llp);
		llp.weight 						= 8;
		valueView.setLayoutParams(llp);
		row.addView(valueView);
		
		llp 			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(llp);
		
		content.addView(row);
	}
	
	private void addRowToC(final String name, int indentLevel)
	{
		TextView	nameV  	= new TextView(this);	
		nameV.setTextAppearance(this, android.R.style.TextAppearance_Holo_Small_Inverse);

		
		nameV.setText(name);

		LinearLayout.LayoutParams llp 	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each outline level indents 20 px, so a level-2 entry sits 40 px in.
		llp.leftMargin = 20 * indentLevel;
		
		content.addView(nameV,llp);
	}
}
