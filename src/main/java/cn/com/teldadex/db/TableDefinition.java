/*
 * Declares the names, column arrays and CREATE TABLE statements for nine SQLite tables that share
 * one twenty-column layout. Each table has a TABLENAME constant, a COL array and a CREATE string
 * built from that array, so a column's index in the array is also its position in the created
 * table. DBHelper runs the nine CREATE strings in onCreate and drops the tables by TABLENAME in
 * onUpgrade before recreating them. DAOs such as OutdateBookInfoDAO address columns by array
 * index, for example [0] for listid, [10] for bkpzid and [19] for insertdate.
 */
package cn.com.teldadex.db;

/**
 * Holds only constants; interface fields are implicitly public, static and final, so any class can
 * read them without an instance.
 */
public interface TableDefinition {
	final static String TABLENAME_BookInfo = "BookInfo";
	/**
	 * Index 0 (listid) becomes the primary key. Indices 17 and 18 are lowercase freetype and
	 * candl, while the DTO methods say FreeType and CanDL; SQLite matches column names without
	 * regard to case.
	 */
	final static String[] COL_BookInfo = { "listid", "qishu", "coverPath",
			"bkpath", "bkdz", "updatetime", "readdate", "ifFree", "bkmc",
			"bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj", "rank",
			"logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * Joined once at class initialization into one statement, e.g. "CREATE TABLE IF NOT EXISTS
	 * BookInfo (listid text primary key,qishu text,...,insertdate text);". IF NOT EXISTS lets it
	 * run without error when the table already exists. Every column has text affinity, so values
	 * such as rank are stored and compared as strings.
	 */
	final static String CREATE_BookInfo = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_BookInfo
			+ " "
			+ "("
			+ COL_BookInfo[0]
			+ " text primary key,"
			+ COL_BookInfo[1]
			+ " text,"
			+ COL_BookInfo[2]
			+ " text,"
			+ COL_BookInfo[3]
			+ " text,"
			+ COL_BookInfo[4]
			+ " text,"
			+ COL_BookInfo[5]
			+ " text,"
			+ COL_BookInfo[6]
			+ " text,"
			+ COL_BookInfo[7]
			+ " text,"
			+ COL_BookInfo[8]
			+ " text,"
			+ COL_BookInfo[9]
			+ " text,"
			+ COL_BookInfo[10]
			+ " text,"
			+ COL_BookInfo[11]
			+ " text,"
			+ COL_BookInfo[12]
			+ " text,"
			+ COL_BookInfo[13]
			+ " text,"
			+ COL_BookInfo[14]
			+ " text,"
			+ COL_BookInfo[15]
			+ " text,"
			+ COL_BookInfo[16]
			+ " text,"
			+ COL_BookInfo[17]
			+ " text,"
			+ COL_BookInfo[18] + " text," + COL_BookInfo[19] + " text" + ");";

	/**
	 * Same layout as BookInfo under its own name, so a DTO's getData fills it correctly when given
	 * COL_Book_Info_All.
	 */
	final static String TABLENAME_Book_Info_All = "Book_Info_All";
	/**
	 * A separate copy of the same names. The reference is final but the array is not, and the
	 * CREATE string is already built, so changing an element later would change the names DAOs use
	 * but not the created table.
	 */
	final static String[] COL_Book_Info_All = { "listid", "qishu",
			"coverPath", "bkpath", "bkdz", "updatetime", "readdate", "ifFree",
			"bkmc", "bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj",
			"rank", "logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * The last column ends with " text" and the closing ");" with no trailing comma; any added
	 * column must keep a comma before it and none after the last one.
	 */
	final static String CREATE_Book_Info_All = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_Book_Info_All
			+ " "
			+ "("
			+ COL_Book_Info_All[0]
			+ " text primary key,"
			+ COL_Book_Info_All[1]
			+ " text,"
			+ COL_Book_Info_All[2]
			+ " text,"
			+ COL_Book_Info_All[3]
			+ " text,"
			+ COL_Book_Info_All[4]
			+ " text,"
			+ COL_Book_Info_All[5]
			+ " text,"
			+ COL_Book_Info_All[6]
			+ " text,"
			+ COL_Book_Info_All[7]
			+ " text,"
			+ COL_Book_Info_All[8]
			+ " text,"
			+ COL_Book_Info_All[9]
			+ " text,"
			+ COL_Book_Info_All[10]
			+ " text,"
			+ COL_Book_Info_All[11]
			+ " text,"
			+ COL_Book_Info_All[12]
			+ " text,"
			+ COL_Book_Info_All[13]
			+ " text,"
			+ COL_Book_Info_All[14]
			+ " text,"
			+ COL_Book_Info_All[15]
			+ " text,"
			+ COL_Book_Info_All[16]
			+ " text,"
			+ COL_Book_Info_All[17]
			+ " text,"
			+ COL_Book_Info_All[18] + " text," + COL_Book_Info_All[19] + " text" + ");";

	/**
	 * Third table with the shared layout; dropped and recreated along with the others when the
	 * version changes.
	 */
	final static String TABLENAME_FavouriteBook = "FavouriteBook";
	/**
	 * Renaming a column here changes the created table only for new databases; existing ones keep
	 * their columns until onUpgrade recreates them.
	 */
	final static String[] COL_FavouriteBook = { "listid", "qishu", "coverPath",
			"bkpath", "bkdz", "updatetime", "readdate", "ifFree", "bkmc",
			"bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj", "rank",
			"logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * Because listid is the primary key, a second row with the same listid violates the constraint
	 * instead of adding a duplicate.
	 */
	final static String CREATE_FavouriteBook = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_FavouriteBook
			+ " "
			+ "("
			+ COL_FavouriteBook[0]
			+ " text primary key,"
			+ COL_FavouriteBook[1]
			+ " text,"
			+ COL_FavouriteBook[2]
			+ " text,"
			+ COL_FavouriteBook[3]
			+ " text,"
			+ COL_FavouriteBook[4]
			+ " text,"
			+ COL_FavouriteBook[5]
			+ " text,"
			+ COL_FavouriteBook[6]
			+ " text,"
			+ COL_FavouriteBook[7]
			+ " text,"
			+ COL_FavouriteBook[8]
			+ " text,"
			+ COL_FavouriteBook[9]
			+ " text,"
			+ COL_FavouriteBook[10]
			+ " text,"
			+ COL_FavouriteBook[11]
			+ " text,"
			+ COL_FavouriteBook[12]
			+ " text,"
			+ COL_FavouriteBook[13]
			+ " text,"
			+ COL_FavouriteBook[14]
			+ " text,"
			+ COL_FavouriteBook[15]
			+ " text,"
			+ COL_FavouriteBook[16]
			+ " text,"
			+ COL_FavouriteBook[17]
			+ " text,"
			+ COL_FavouriteBook[18]
			+ " text,"
			+ COL_FavouriteBook[19] + " text" + ");";

	/**
	 * Fourth table with the shared layout, again keyed by listid.
	 */
	final static String TABLENAME_Today_Book_Info = "Today_Book_Info";
	/**
	 * Keep the twenty entries in this order; the DTO's getData and the cursor readers use
	 * positions 0 to 19.
	 */
	final static String[] COL_Today_Book_Info = { "listid", "qishu",
			"coverPath", "bkpath", "bkdz", "updatetime", "readdate", "ifFree",
			"bkmc", "bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj",
			"rank", "logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * The blank line inside the expression is only whitespace between operands and does not change
	 * the built string.
	 */
	final static String CREATE_Today_Book_Info = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_Today_Book_Info
			+ " "
			+ "("
			+ COL_Today_Book_Info[0]
			+ " text primary key,"
			+ COL_Today_Book_Info[1]
			+ " text,"
			+ COL_Today_Book_Info[2]
			+ " text,"
			+ COL_Today_Book_Info[3]
			+ " text,"
			+ COL_Today_Book_Info[4]
			+ " text,"
			+ COL_Today_Book_Info[5]
			+ " text,"
			+ COL_Today_Book_Info[6]
			+ " text,"
			+ COL_Today_Book_Info[7]
			+ " text,"
			+ COL_Today_Book_Info[8]
			+ " text,"
			+ COL_Today_Book_Info[9]
			+ " text,"
			+ COL_Today_Book_Info[10]
			+ " text,"
			+ COL_Today_Book_Info[11]
			+ " text,"
			+ COL_Today_Book_Info[12]
			+ " text,"
			+ COL_Today_Book_Info[13]
			+ " text,"
			+ COL_Today_Book_Info[14]
			+ " text,"

			+ COL_Today_Book_Info[15]
			+ " text,"
			+ COL_Today_Book_Info[16]
			+ " text,"
			+ COL_Today_Book_Info[17]
			+ " text,"
			+ COL_Today_Book_Info[18]
			+ " text," + COL_Today_Book_Info[19] + " text" + ");";

	/**
	 * Fifth table with the shared layout.
	 */
	final static String TABLENAME_Rank_List_Book = "Rank_List_Book";
	/**
	 * Index 15 is named rank, and the column has text affinity, so ordering by it compares
	 * strings: "10" sorts before "9".
	 */
	final static String[] COL_Rank_List_Book = { "listid", "qishu",
			"coverPath", "bkpath", "bkdz", "updatetime", "readdate", "ifFree",
			"bkmc", "bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj",
			"rank", "logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * Column declarations are joined with commas and no spaces, which SQLite accepts.
	 */
	final static String CREATE_Rank_List_Book = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_Rank_List_Book
			+ " "
			+ "("
			+ COL_Rank_List_Book[0]
			+ " text primary key,"
			+ COL_Rank_List_Book[1]
			+ " text,"
			+ COL_Rank_List_Book[2]
			+ " text,"
			+ COL_Rank_List_Book[3]
			+ " text,"
			+ COL_Rank_List_Book[4]
			+ " text,"
			+ COL_Rank_List_Book[5]
			+ " text,"
			+ COL_Rank_List_Book[6]
			+ " text,"
			+ COL_Rank_List_Book[7]
			+ " text,"
			+ COL_Rank_List_Book[8]
			+ " text,"
			+ COL_Rank_List_Book[9]
			+ " text,"
			+ COL_Rank_List_Book[10]
			+ " text,"
			+ COL_Rank_List_Book[11]
			+ " text,"
			+ COL_Rank_List_Book[12]
			+ " text,"
			+ COL_Rank_List_Book[13]
			+ " text,"
			+ COL_Rank_List_Book[14]
			+ " text,"

			+ COL_Rank_List_Book[15]
			+ " text,"
			+ COL_Rank_List_Book[16]
			+ " text,"
			+ COL_Rank_List_Book[17]
			+ " text," + COL_Rank_List_Book[18] + " text,"
			+ COL_Rank_List_Book[19] + " text" + ");";

	/**
	 * Sixth table with the shared layout.
	 */
	final static String TABLENAME_Hot_List_Book = "Hot_List_Book";
	/**
	 * Same twenty names and positions as every other COL array here.
	 */
	final static String[] COL_Hot_List_Book = { "listid", "qishu",
			"coverPath", "bkpath", "bkdz", "updatetime", "readdate", "ifFree",
			"bkmc", "bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj",
			"rank", "logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * Built the same way as the others, ending in ");" once the twentieth column is added.
	 */
	final static String CREATE_Hot_List_Book = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_Hot_List_Book
			+ " "
			+ "("
			+ COL_Hot_List_Book[0]
			+ " text primary key,"
			+ COL_Hot_List_Book[1]
			+ " text,"
			+ COL_Hot_List_Book[2]
			+ " text,"
			+ COL_Hot_List_Book[3]
			+ " text,"
			+ COL_Hot_List_Book[4]
			+ " text,"
			+ COL_Hot_List_Book[5]
			+ " text,"
			+ COL_Hot_List_Book[6]
			+ " text,"
			+ COL_Hot_List_Book[7]
			+ " text,"
			+ COL_Hot_List_Book[8]
			+ " text,"
			+ COL_Hot_List_Book[9]
			+ " text,"
			+ COL_Hot_List_Book[10]
			+ " text,"
			+ COL_Hot_List_Book[11]
			+ " text,"
			+ COL_Hot_List_Book[12]
			+ " text,"
			+ COL_Hot_List_Book[13]
			+ " text,"
			+ COL_Hot_List_Book[14]
			+ " text,"

			+ COL_Hot_List_Book[15]
			+ " text,"
			+ COL_Hot_List_Book[16]
			+ " text," + COL_Hot_List_Book[17] + " text,"
			+ COL_Hot_List_Book[18] + " text," + COL_Hot_List_Book[19]
			+ " text" + ");";

	/**
	 * Seventh table with the shared layout; index 11 (sortid) and 12 (sortmc) are ordinary text
	 * columns with no index.
	 */
	final static String TABLENAME_List_Book_By_Sort = "List_Book_By_Sort";
	/**
	 * Same names and order as COL_Outdate_Book_List, so arrays can be swapped only while the
	 * contents stay identical.
	 */
	final static String[] COL_List_Book_By_Sort = { "listid", "qishu",
			"coverPath", "bkpath", "bkdz", "updatetime", "readdate", "ifFree",
			"bkmc", "bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj",
			"rank", "logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * Only listid carries a constraint; every other column accepts any text or null.
	 */
	final static String CREATE_List_Book_By_Sort = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_List_Book_By_Sort
			+ " "
			+ "("
			+ COL_List_Book_By_Sort[0]
			+ " text primary key,"
			+ COL_List_Book_By_Sort[1]
			+ " text,"
			+ COL_List_Book_By_Sort[2]
			+ " text,"
			+ COL_List_Book_By_Sort[3]
			+ " text,"
			+ COL_List_Book_By_Sort[4]
			+ " text,"
			+ COL_List_Book_By_Sort[5]
			+ " text,"
			+ COL_List_Book_By_Sort[6]
			+ " text,"
			+ COL_List_Book_By_Sort[7]
			+ " text,"
			+ COL_List_Book_By_Sort[8]
			+ " text,"
			+ COL_List_Book_By_Sort[9]
			+ " text,"
			+ COL_List_Book_By_Sort[10]
			+ " text,"
			+ COL_List_Book_By_Sort[11]
			+ " text,"
			+ COL_List_Book_By_Sort[12]
			+ " text,"
			+ COL_List_Book_By_Sort[13]
			+ " text,"
			+ COL_List_Book_By_Sort[14]
			+ " text,"

			+ COL_List_Book_By_Sort[15] + " text,"
			+ COL_List_Book_By_Sort[16] + " text," + COL_List_Book_By_Sort[17]
			+ " text," + COL_List_Book_By_Sort[18] + " text,"
			+ COL_List_Book_By_Sort[19] + " text" + ");";

	/**
	 * The table OutdateBookInfoDAO reads and writes; its rows are filtered by insertdate and
	 * bkpzid and addressed by listid.
	 */
	final static String TABLENAME_Outdate_Book_List = "Outdate_Book_List";
	/**
	 * The DAO reads cursor positions 0 to 19 in this order and filters on [19] and [10], so
	 * inserting or moving a name shifts every one of those uses.
	 */
	final static String[] COL_Outdate_Book_List = { "listid", "qishu",
			"coverPath", "bkpath", "bkdz", "updatetime", "readdate", "ifFree",
			"bkmc", "bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj",
			"rank", "logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * listid is declared "text primary key", not INTEGER PRIMARY KEY, so SQLite gives it a
	 * separate unique index rather than making it the rowid.
	 */
	final static String CREATE_Outdate_Book_List = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_Outdate_Book_List
			+ " "
			+ "("
			+ COL_Outdate_Book_List[0]
			+ " text primary key,"
			+ COL_Outdate_Book_List[1]
			+ " text,"
			+ COL_Outdate_Book_List[2]
			+ " text,"
			+ COL_Outdate_Book_List[3]
			+ " text,"
			+ COL_Outdate_Book_List[4]
			+ " text,"
			+ COL_Outdate_Book_List[5]
			+ " text,"
			+ COL_Outdate_Book_List[6]
			+ " text,"
			+ COL_Outdate_Book_List[7]
			+ " text,"
			+ COL_Outdate_Book_List[8]
			+ " text,"
			+ COL_Outdate_Book_List[9]
			+ " text,"
			+ COL_Outdate_Book_List[10]
			+ " text,"
			+ COL_Outdate_Book_List[11]
			+ " text,"
			+ COL_Outdate_Book_List[12]
			+ " text,"
			+ COL_Outdate_Book_List[13]
			+ " text,"
			+ COL_Outdate_Book_List[14]
			+ " text,"

			+ COL_Outdate_Book_List[15] + " text," + COL_Outdate_Book_List[16]
			+ " text," + COL_Outdate_Book_List[17] + " text,"
			+ COL_Outdate_Book_List[18] + " text," + COL_Outdate_Book_List[19]
			+ " text" + ");";

	/**
	 * Ninth table, the last one DBHelper creates in onCreate and drops in onUpgrade.
	 */
	final static String TABLENAME_Download_Book_List = "Download_Book_List";
	/**
	 * Shares the twenty-name layout so the same DTO getData mapping fits it by position.
	 */
	final static String[] COL_Download_Book_List = { "listid", "qishu",
			"coverPath", "bkpath", "bkdz", "updatetime", "readdate", "ifFree",
			"bkmc", "bkdh", "bkpzid", "sortid", "sortmc", "hints", "dj",
			"rank", "logoUrl", "freetype", "candl", "insertdate" };
	/**
	 * Any new table would also need its CREATE added to DBHelper.onCreate and its drop added to
	 * onUpgrade, since those name each table explicitly.
	 */
	final static String CREATE_Download_Book_List = "CREATE TABLE IF NOT EXISTS "
			+ TABLENAME_Download_Book_List
			+ " "
			+ "("
			+ COL_Download_Book_List[0]
			+ " text primary key,"
			+ COL_Download_Book_List[1]
			+ " text,"
			+ COL_Download_Book_List[2]
			+ " text,"
			+ COL_Download_Book_List[3]
			+ " text,"
			+ COL_Download_Book_List[4]
			+ " text,"
			+ COL_Download_Book_List[5]
			+ " text,"
			+ COL_Download_Book_List[6]
			+ " text,"
			+ COL_Download_Book_List[7]
			+ " text,"
			+ COL_Download_Book_List[8]
			+ " text,"
			+ COL_Download_Book_List[9]
			+ " text,"
			+ COL_Download_Book_List[10]
			+ " text,"
			+ COL_Download_Book_List[11]
			+ " text,"
			+ COL_Download_Book_List[12]
			+ " text,"
			+ COL_Download_Book_List[13]
			+ " text,"
			+ COL_Download_Book_List[14]
			+ " text,"

			+ COL_Download_Book_List[15] + " text," + COL_Download_Book_List[16]
			+ " text," + COL_Download_Book_List[17] + " text,"
			+ COL_Download_Book_List[18] + " text," + COL_Download_Book_List[19]
			+ " text" + ");";
}
