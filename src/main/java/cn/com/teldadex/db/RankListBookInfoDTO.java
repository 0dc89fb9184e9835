package cn.com.teldadex.db;

//各表与BookInfo字段相同
public class RankListBookInfoDTO extends BookInfoDTO {
}
