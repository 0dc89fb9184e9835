package cn.com.teldadex.db;

//按分类缓存的期刊列表（List_Book_By_Sort）
public class BookInfoBySortDAO {
}
