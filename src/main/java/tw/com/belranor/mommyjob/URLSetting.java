/*
 * Holds the app's server addresses and the key names used in JSON replies and request parameters,
 * as static strings. Addresses are built by concatenation when the class initialises: url adds
 * "app_php/" to url2, and each script or image folder is appended to url or url2. The fields are
 * plain static variables evaluated once in declaration order. Reassigning url2 later does not
 * change the strings already derived from it.
 */
package tw.com.belranor.mommyjob;

public class URLSetting {

	/**
	 * Must end in "/", since paths are appended to it directly. The system property
	 * "mommyjob.url2" points it at another backend, such as one on this machine.
	 */
	public static String url2 = System.getProperty("mommyjob.url2", "https://www.app-host.example/");
	/**
	 * Must stay below url2, because a static initializer may not read a field declared after it by
	 * simple name.
	 */
	public static String url = url2+"app_php/";
	public static String kGETNewsImg = url2+"images/newsimg/medium/";// image
	public static String webClassImgURL = url2+"images/app/";
	public static String webImgURL = url2+"images/webimg/medium/";

	// 商品列表
	public static String kGETGoodImg = url2+"images/goodsimg/medium/";
	/**
	 * SubMessage appends a reply's msg_img file name here, so "a.jpg" becomes url2 +
	 * "images/discussimg/medium/a.jpg".
	 */
	public static String discussImg = url2+"images/discussimg/medium/";
	public static String productlist = url+"get_all_class.php";
	public static String productlist2 = url+"get_products_by_class.php";
	public static String moreproduct = url2;
	/**
	 * Ends in "goods_id=", so a product id is appended directly to form the request.
	 */
	public static String productURL = url+"showcontent.php?goods_id=";
	public static String totalmessage = url+"get_message.php";
	/**
	 * SubMessage adds "?msg_no=" and the message id, then reads the replies under the "message"
	 * key.
	 */
	public static String submessage = url+"get_subMessage.php";
	public static String newMsg = url+"add_message.php";
	public static String newSubMsg = url+"add_subMessage.php";
	public static String login = url+"login.php";
	public static String register = url+"register.php";
	public static String member = url+"member.php";

	// 粉絲團活動
	public static String fbactivity = "https://m.facebook.com/examplepage";
	public static String webactivity = url2;
	/**
	 * ShopRecordList posts mem_id here and reads an "order" array when success is 1.
	 */
	public static String get_shop_record = url+"get_shop_record.php";
	public static String get_shop_detail = url+"get_shop_detail.php";
	

	public static String kGetAllGoodsUrl = url+"get_all_products.php";//get_products
	public static String kGetProductClass = url+"get_product_class.php";//get_product_by_class
	public static String kGetProductList = url+"get_products.php";//get_products
	public static String kAddUserURL = url+"add_user.php";//add_user
	public static String kPostItemToCartURL = url+"add_item_to_shopcart.php";//add_item_to shopcart
	public static String kGetCartUrl = url+"get_cart_products.php";//get_cart
	public static String kUpdateCartUrl = url+"update_shopCart.php";//update_cart
	public static String kDeleteCartUrl = url+"delete_item_from_shopCart.php";//delete_item from_cart
	public static String kPostOrderURL = url+"add_order.php";
	/**
	 * Holds the same address as login, and kPostRegisterURL likewise equals register.
	 */
	public static String kGetUserIdentityURL = url+"login.php";
	public static String kPostRegisterURL = url+"register.php";
	public static String kGetGoodImgURL = url+"get_goodImg.php";
	public static String kGetAllNewsUrl = url+"get_news.php";
	public static String kGetAllSeoUrl = url+"get_seo.php";
	public static String kGetPei= url+"get_pei.php";

	// JSON TAG
	public static String kSuccess = "success";
	public static String kProducts = "products";
	public static String kImages = "images";
	public static String kGoodsId = "goods_id";
	public static String kGoodsName = "goods_name";
	public static String kGoodsPrice = "goods_price";
	public static String kGoodsStand = "goods_stand";
	public static String kGoodsSumy = "summary";
	public static String kGoodsDesc = "goods_desc";
	public static String kGoodsImg = "goods_img";
	public static String kGoodsBmp = "goods_bmp";

	public static String kOrderId = "ord_id";
	public static String kOrderNum = "ord_num";
	public static String kOrderSum = "ord_sum";
	public static String kTempNo = "temp_no";
	public static String kUserId = "user_id";
	public static String kMemNo = "mem_no";
	
	public static String kOrdName = "ord_name";
	public static String kOrdTel = "ord_tel";
	public static String kOrdMail = "ord_email";
	public static String kOrdAddress = "ord_address";
	public static String kOrdMsg = "ord_msg";
	
	public static String kMember = "member";
	/**
	 * Serves both as the SharedPreferences key holding the signed-in member id and as the POST
	 * parameter name sent to get_shop_record. A missing or empty stored value sends the user to
	 * login.
	 */
	public static String kMemId = "mem_id";
	public static String kMemPass = "mem_pass";
	public static String kMemName = "mem_name";
	public static String kMemNickName = "mem_nickname";
	public static String kMemPhone = "mem_phone";
	public static String kMemMail = "mem_mail";
	public static String kMemAdd = "mem_add";
	
	public static String kImg_No = "img_no";
	public static String kImg_Name = "img_name";
}
