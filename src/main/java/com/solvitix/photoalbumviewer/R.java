package com.solvitix.photoalbumviewer;

public final class R {

  private R() {}

  public static final class layout {
    private layout() {}
    public static int activity_bookshelf = 2131427357;
    public static int activity_book_reader = 2131427356;
    public static int item_book = 2131427376;
    public static int item_reader_page = 2131427377;
  }

  public static final class id {
    private id() {}
    public static int bookshelfRecyclerView = 2131230816;
    public static int importButton = 2131230949;
    public static int emptyHintText = 2131230900;
    public static int bookCoverImage = 2131230813;
    public static int bookTitleText = 2131230815;
    public static int bookDateText = 2131230814;
    public static int readerViewPager = 2131231092;
    public static int readerPageCounterText = 2131231090;
    public static int exportPdfButton = 2131230909;
    public static int pageCard = 2131231069;
    public static int pageImageView = 2131231070;
    public static int deleteBookButton = 2131230866;
    public static int readerTitleText = 2131231091;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}
    public static int Theme_PhotoAlbumViewer = 2131755636;
  }

  public static final class color {
    private color() {}
    public static int accent_gold = 2131034137;
    public static int black = 2131034146;
    public static int white = 2131034890;
    public static int shelf_wood_light = 2131034881;
    public static int shelf_wood_dark = 2131034880;
    public static int ic_launcher_background = 2131034209;
  }

  public static final class drawable {
    private drawable() {}
    public static int book_cover_background = 2131165305;
    public static int ic_launcher_photo = 2131165329;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131886080;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }
}
