/*
 * Serializable record of one item's layout and page data that also maps a page number to the PDF
 * file holding it. pagelist is a comma-separated list of first page numbers, one per file. The
 * first call to pdfIndexForPageIndex or pdfPaddingForPageIndex parses it, together with pages,
 * into a cached list of page ranges. Both lookups then scan that list in order and stop at the
 * first range containing the page.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class bookbkInfo implements Serializable {

    public String bkpath;

    public boolean IfFree;

    public String pagelist;

    public String urlPrefix;

    public String dataType;

    public List<bookbkmllist> mllist;

    public String Updatedate;

    public String Readdate;

    public int ml;

    public String listid;

    public int pages;

    public int row;

    public int col;

    public int width;

    public int height;

    public int py;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Cached ranges, one map per file with keys startPageIndex and endPageIndex. It stays null
     * until the first lookup and is never rebuilt, so changing pagelist or pages afterwards does
     * not alter the ranges.
     */
    private ArrayList <HashMap <String, Integer> > pdf_file_list;

    /**
     * Each file starts at its listed page and ends one page before the next file's start. For
     * pagelist "1,11,21" and pages 30 this gives [1,10], [11,20] and [21,30]. pagelist must be
     * non-null and each entry a plain integer with no spaces, or split or parseInt throws.
     */
    private void init_pdf_file_info () {
        pdf_file_list = new ArrayList <> ();
        List <String> page_list_str = Arrays.asList(pagelist.split(","));
        for (int i = 0; i < page_list_str.size(); i++) {
            String page_str = page_list_str.get(i);
            int start = Integer.parseInt(page_str);
            int end = pages;
            // Only the last entry has no successor, so it alone ends at pages.
            if (i < page_list_str.size() - 1 ) {
                end = Integer.parseInt(page_list_str.get(i+1)) - 1;
            }
            HashMap< String, Integer > file_info = new HashMap<> ();
            file_info.put("startPageIndex", start);
            file_info.put("endPageIndex", end);
            pdf_file_list.add(file_info);
        }
    }

    /**
     * Returns the 1-based position of the file whose range holds page_index, or -1 if none does;
     * with the ranges above, page 15 gives 2 and page 31 gives -1.
     */
    public int pdfIndexForPageIndex (int page_index) {
        if (pdf_file_list == null) {
            init_pdf_file_info();
        }
        int result = -1;
        for (int i = 0; i < pdf_file_list.size(); i++) {
            HashMap<String, Integer> file_info = pdf_file_list.get(i);
            int start_page_index = file_info.get("startPageIndex");
            int end_page_index = file_info.get("endPageIndex");
            // Ranges are inclusive at both ends, and the earliest matching range wins.
            if (page_index >= start_page_index && page_index <= end_page_index) {
                result = i + 1;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the 0-based offset of page_index from the first page of its file; page 15 in [11,20]
     * gives 4. A page outside every range also gives 0, the same as a file's first page, so check
     * pdfIndexForPageIndex for -1 first.
     */
    public int pdfPaddingForPageIndex (int page_index) {
        if (pdf_file_list == null) {
            init_pdf_file_info();
        }
        int result = 0;
        for (int i = 0; i < pdf_file_list.size(); i++) {
            HashMap<String, Integer> file_info = pdf_file_list.get(i);
            int start_page_index = file_info.get("startPageIndex");
            int end_page_index = file_info.get("endPageIndex");
            if (page_index >= start_page_index && page_index <= end_page_index) {
                result = page_index - start_page_index;
                break;
            }
        }
        return result;
    }

    public String getPagelist() {
        return pagelist;
    }

    public void setPagelist(String pagelist) {
        this.pagelist = pagelist;
    }

    public String getUrlPrefix () {
        return urlPrefix;
    }

    public void setUrlPrefix (String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getDataType () {
        return dataType;
    }

    public void setDataType (String dataType) {
        this.dataType = dataType;
    }

    public List <bookbkmllist> getMllist () {
        return mllist;
    }

    public void setMllist (List <bookbkmllist> mllist) {
        this.mllist = mllist;
    }

    public String getUpdatedate () {
        return Updatedate;
    }

    public void setUpdatedate (String updatedate) {
        Updatedate = updatedate;
    }

    public String getReaddate () {
        return Readdate;
    }

    public void setReaddate (String readdate) {
        Readdate = readdate;
    }

    public int getMl () {
        return ml;
    }

    public void setMl (int ml) {
        this.ml = ml;
    }

    public String getListid () {
        return listid;
    }

    public void setListid (String listid) {
        this.listid = listid;
    }

    public int getPages () {
        return pages;
    }

    public void setPages (int pages) {
        this.pages = pages;
    }

    public int getPy () {
        return py;
    }

    public void setPy (int py) {
        this.py = py;
    }

    public String getBkpath () {
        return bkpath;
    }

    public void setBkpath (String bkpath) {
        this.bkpath = bkpath;
    }

    public boolean isIfFree () {
        return IfFree;
    }

    public void setIfFree (boolean ifFree) {
        IfFree = ifFree;
    }

}
