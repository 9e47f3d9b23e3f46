package com.ralrator.radio2;

/*
*  Класс для хранения информации о треке: название, исполнитель, время,
* ссылки на обложку.
*
* В классе SongHistoryListAdapter объекты данного класса отображаются как
* предыдущие композиции, которые получаются с сервера в JSON формате.
*
*/

public class Song {
    /**
     * Fields are package-private and read directly by SongHistoryListAdapter. The history fragment
     * passes empty strings for bigImageUrl and time, so the time row shows blank.
     */
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time){
        this.title = _title;
        this.artist = _artist;
        this.time = _time;
        this.imageUrl = _image;
        this.bigImageUrl = _bigImage;
    }
}
