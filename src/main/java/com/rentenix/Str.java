/*
 * Static helpers for an Android app with no shared state: string checks, integer parsing with a
 * fallback, UUIDs, hex digests, phone and email tests, date formatting and comparison, lunar
 * conversion through CalendarLunar, punctuation stripping and clipboard access. The date helpers
 * get today by formatting the current time as yyyy-MM-dd and parsing it back with to_date_short,
 * which gives a midnight Date. That Date is compared with date_relat, whose codes 0, 1, 2 and 3
 * drive date_day, date_day_by_today and is_today_within. Formatting and parsing use the device's
 * default locale and time zone.
 */
package com.rentenix;

import android.content.Context;
import android.text.ClipboardManager;

import com.rentenix.widget.CalendarLunar;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***********           功能： 字符串判断类           ***************/
/**
 *
 * 判断字符串是否存在
 * 将字符串转换成数字
 * 生成GUID
 * 加密字符串
 * 获取字符串的排序
 * 判断手机号
 * 判断email
 * 日期间的关系
 * 日期中的天数
 * 农历
 *
 * 日期 补充
 * 替换特殊字符
 * 剪切板
 *
 */
public class Str {
    /***********       判断是否存在                ***********/
    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty because of the trim, so isEmpty("   ") is true.
        if (null == str || "".equals(str.trim())) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Only ASCII spaces are removed; tabs and full-width spaces stay. Null or blank input gives
     * "".
     */
    public static String trim_all(String str) {
        if(isEmpty(str)) {
            return "";
        } else {
            return str.replace(" ", "");
        }
    }
    /**
     * matches() requires the whole string to be ASCII digits. The isEmpty guard matters because
     * [0-9]* would also match "". Signs are rejected, and a digit run too long for an int still
     * passes.
     */
    public static boolean is_int(String str) {
        boolean is_true = false;
        if(!isEmpty(str)){   //判断是否 不为空
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher matcher = pattern.matcher(str);
            if (matcher.matches()) {
                is_true = true;
            }
        }
        return is_true;
    }
    /**
     * This accepts "3", ".5" and "3.14", but rejects "3.", "-1" and "1e5".
     */
    public static boolean is_float(String str) {
        boolean is_true = false;
        if(!isEmpty(str)){   //判断是否 不为空
            Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
            Matcher matcher = pattern.matcher(str);
            if (matcher.matches()) {
                is_true = true;
            }
        }
        return is_true;
    }
    /***********        将字符串转换成数字                ***********/
    public static int to_i(String str) {
        return to_i(str, 0);
    }
    /**
     * Any parse failure, including null, letters or a value beyond int range, leaves d_val
     * unchanged, so to_i("abc", 7) returns 7. Integer.parseInt still accepts a leading "+" or "-".
     */
    public static int to_i(String str, int d_val) {
        try {
            d_val = Integer.parseInt(str);
        }catch (Exception e) {}
        return d_val;
    }
    /**
     *  得到uuid类型
     */
    public static String uuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /***********        加密字符串                ***********/
    public static String SHA_1(String str) {
        return Encrypt(str, "SHA-1");
    }
    public static String SHA_256(String str) {
        return Encrypt(str, "SHA-256");
    }
    public static String MD5(String str) {
        return Encrypt(str, "MD5");
    }
    /**
     * An unknown algorithm name prints the stack trace and yields "". Otherwise the UTF-8 bytes
     * are digested and each byte becomes two lowercase hex digits, so SHA-1 gives 40 characters,
     * SHA-256 gives 64 and MD5 gives 32.
     */
    public static String Encrypt(String str, String encName) {
        MessageDigest digest = null;
        try {
            // SHA-1,SHA-256
            digest = MessageDigest.getInstance(encName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        byte[] byteArray = str.getBytes(Charset.forName("UTF-8"));
        int i = 0;
        byte[] digest_bytes = digest.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for ( i = 0; i < digest_bytes.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so toHexString gives
            // "ff" rather than a sign-extended "ffffffff".
            int val = digest_bytes[i] & 0xff;
            // Values 0 to 15 produce a single hex digit, so a zero is prepended: 10 becomes "0a",
            // which keeps every byte at two characters.
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
    /***********        获取字符串在数组中的排序                ***********/
    // 传入一个字符数组，和一个字符，返回字符在数组中的排序
    public static int arr_idx(String[] arr, String s_str) {
        // Returns the first index whose element equals s_str. A null or empty array, a null s_str
        // or no match gives -1.
        if(null == arr || 0 == arr.length || null == s_str) {
            return -1;
        } else {
            for(int i = 0; i < arr.length; i++) {
                if(arr[i].equals(s_str)) {
                    return i;
                }
            }
            return -1;
        }
    }
    /***********        判断手机号                ***********/
    public static boolean is_mobile(String str) {
        boolean is_true = false;
        if(!isEmpty(str)) {
            // Spaces and hyphens are removed first, so "0138-0013-8000" becomes "013800138000",
            // the leading 0 is dropped, and "13800138000" is checked.
            String s = str.replace(" ", "").replace("-", "");
            // 12位且以0开头时去掉开头的0
            if(12 == s.length() && s.startsWith("0")) {
                s = s.substring(1);
            }
            if(11 == s.length() && is_int(s)) {
                String prefix = s.substring(0, 2);
                // The prefix is exactly two characters, so contains() acts as equality here: "13",
                // "15", "17" and "18" pass, while "14" or "19" fail.
                if(prefix.contains("13") || prefix.contains("15") || prefix.contains("17") || prefix.contains("18")) {
                    is_true = true;
                }
            }
        }
        return is_true;
    }
    /***********        判断email                ***********/
    public static boolean is_email(String str) {
        if(isEmpty(str)) {
            return false;
        } else {
            return str.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-z]+");
        }
    }


    /***********   日期补充           ***********/
    public static String get_date_str(String frmt) {
        return Str.get_date_str(frmt, System.currentTimeMillis());
    }
    public static String get_date_str(){
        return Str.get_date_str("yyyy-MM-dd HH:mm:ss");
    }
    public static String get_date_ymd(){
        return Str.get_date_str("yyyyMMdd");
    }
    public static String get_date_long(){
        return Str.get_date_str("yyyyMMddHHmmss");
    }
    public static String get_date_str(long timestamp) {
        return Str.get_date_str("yyyy-MM-dd HH:mm:ss", timestamp);
    }
    /**
     * A new formatter is made per call. format() receives the long boxed as a Long and treats it
     * as epoch milliseconds.
     */
    public static String get_date_str(String frmt,long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(frmt);
        return formatter.format(timestamp);
    }
    public static String get_date_str(String frmt, Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(frmt);
        return formatter.format(date);
    }
    /**
     * The month is zero-based, as in Calendar, and is shifted by one for display, so (2024, 0, 5)
     * gives "2024-01-05".
     */
    public static String get_date_str(int year, int month, int day) {
        String m = ""+(month+1);
        if(m.length() < 2) {
            m = "0" + m;
        }
        String d = ""+day;
        if(d.length() < 2) {
            d = "0" + d;
        }
        return year +"-" + m +"-" + d;
    }
    /**
     * Hour and minute are zero-padded and appended to the date, so (2024, 0, 5, 9, 3) gives
     * "2024-01-05 09:03".
     */
    public static String get_date_str(int year, int month, int day, int hour, int minute) {
        String h = ""+hour;
        if(h.length() < 2) {
            h = "0" + h;
        }
        String mm = ""+minute;
        if(mm.length() < 2) {
            mm = "0" + mm;
        }
        return Str.get_date_str(year, month, day)+ " " + h+":"+mm;
    }
    /**
     *
     * 将日期改成：今天、昨天、前天、本年xx月xx日、往年xxxx年xx月xx日
     * 格式化日期 输入格式：yyyy-MM-dd
     *
     * @param date
     * @return
     */
    public static String get_date_char(String date) {
        String default_date_str = "";
        if(!isEmpty(date)) {
            // Anything after the first space is dropped, so "2024-03-01 08:00:00" is handled as
            // "2024-03-01". Null or blank input returns "".
            date = (1<date.split(" ").length)?date.split(" ")[0]:date;
            // 格式不符时原样返回
            default_date_str = date;
            // 年，月，日
            String[] d_strs = date.split("-");
            if(3 == d_strs.length) {
                int y = Integer.parseInt(d_strs[0]);
                // The month is made zero-based so it can be compared directly with Calendar.MONTH.
                int m = Integer.parseInt(d_strs[1]) - 1;
                int d = Integer.parseInt(d_strs[2]);

                Calendar calendar = Calendar.getInstance();

                int this_y = calendar.get(Calendar.YEAR);
                int this_m = calendar.get(Calendar.MONTH);
                int this_d = calendar.get(Calendar.DAY_OF_MONTH);
                // 今天
                if(y == this_y && m == this_m && d == this_d) {
                    default_date_str = "今天";
                }else {
                    // 昨天
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    this_y = calendar.get(Calendar.YEAR);
                    this_m = calendar.get(Calendar.MONTH);
                    this_d = calendar.get(Calendar.DAY_OF_MONTH);
                    if( y == this_y && m == this_m && d == this_d ) {
                        default_date_str = "昨天";
                    } else {
                        //前天
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        this_y = calendar.get(Calendar.YEAR);
                        this_m = calendar.get(Calendar.MONTH);
                        this_d = calendar.get(Calendar.DAY_OF_MONTH);
                        if(y == this_y && m == this_m && d == this_d) {
                            default_date_str = "前天";
                        } else {
                            // A fresh Calendar is read because the working one has been moved back
                            // two days. On January 1 that calendar would show last year, and a
                            // date from that year would wrongly drop its year.
                            this_y = Calendar.getInstance().get(Calendar.YEAR);
                            if(y == this_y) {//本年
                                default_date_str = (m+1) + "月" + d + "日";
                            } else {
                                default_date_str = y + "年" + (m+1) + "月" + d + "日";
                            }
                        }
                    }
                }
            }
        }
        return default_date_str;
    }
    /**
     *  计算从今天到下一个对应日期的天数
     *   @param legal_date 日期，格式 yyyy-MM-dd
     *   @param yearormonth 2 按月循环，其他按年循环
     */
    public static int date_day(String legal_date, int yearormonth) {
        // Builds the stored day (and month, in yearly mode) in the current month or year, and
        // moves it one period ahead if it is already past. For example, today 2024-05-20 with
        // "1990-05-18" yearly gives 2025-05-18, which is 363 days away; the same day as today
        // gives 0.
        BaseApp.log("date_day", legal_date+ ":" +yearormonth);
        String[] db_dates = legal_date.split("-");
        Date the_date = Str.to_date_short(Str.get_date_str("yyyy-MM-dd"));
        String[] the_date_str = Str.get_date_str("yyyy-MM-dd").split("-");
        Date date;
        if(2 == yearormonth) {
            // 日期合理化
            String temp_date = the_date_str[0]+ "-"+the_date_str[1]+"-"+db_dates[2];
            date = Str.to_date_short(temp_date);
            if(2 == date_relat(date, the_date)) {
                if(the_date_str[1].equals("12")) {
                    temp_date = (Integer.parseInt(the_date_str[0])+1)+"-01-"+db_dates[2];
                } else {
                    // The month is not zero-padded here, for example "2024-6-18", which the
                    // yyyy-MM-dd parse still reads. For today 2024-12-20 and day 18, the December
                    // branch gives 2025-01-18, which is 29 days away.
                    temp_date = the_date_str[0]+"-"+(Integer.parseInt(the_date_str[1])+1)+"-"+db_dates[2];
                }

                date = Str.to_date_short(temp_date);
            }
            BaseApp.log("date_m","db-date:"+legal_date+" temp_date:"+temp_date+" date-date:"+date.getDate()+" date-time:"+date.getTime());
        } else {
            // 日期合理化
            String temp_date = the_date_str[0]+ "-"+db_dates[1]+"-"+db_dates[2];
            date = Str.to_date_short(temp_date);
            if(2 == date_relat(date, the_date)) {
                temp_date = (Integer.parseInt(the_date_str[0])+1)+"-"+db_dates[1]+"-"+db_dates[2];
                date = Str.to_date_short(temp_date);
            }
            BaseApp.log("date_y","db-date:"+legal_date+" temp_date:"+temp_date+" date-date:"+date.getDate()+" date-time:"+date.getTime());
        }
        // Both dates come from "yyyy-MM-dd" parses, so both are at midnight and the gap is whole
        // days, e.g. 259,200,000 ms / 86,400,000 = 3; rounding keeps a day that a daylight-saving
        // change made an hour short or long.
        long time = Math.round((date.getTime() - the_date.getTime()) / (1000 * 3600 * 24.0));
        return (int) time;
    }

    public static int date_day_by_today(String legal) {
        Date the_date = Str.to_date_short(Str.get_date_str("yyyy-MM-dd"));
        Date date = Str.to_date_short(legal);
        // The subtraction order depends on which date is later, so a date three days ago and a
        // date three days ahead both give 3.
        if(2 == date_relat(the_date, date)) {
            long time = Math.round((date.getTime() - the_date.getTime()) / (1000 * 3600 * 24.0));
            return (int) time;
        } else {
            long time = Math.round((the_date.getTime() - date.getTime()) / (1000 * 3600 * 24.0));
            return (int) time;
        }
    }


    /**
     *  传入String类型的日期(yyyy-MM-dd)，与今天比较
     */
    public static int date_relat(String strDate) {
        // An unparseable string becomes null from to_date_short, which leads to code 3.
        return date_relat(Str.to_date_short(strDate));
    }
    /**
     *  传入日期，与今天比较；参数是null 返回3
     */
    public static int date_relat(Date date) {
        if(null == date) {
            return 3;
        }
        Date the_date = Str.to_date_short(Str.get_date_str("yyyy-MM-dd"));
        return date_relat(date, the_date);
    }
    /**
     *
     * @param date1
     * @param date2  比较大小
     * @return date1 = date2 0
     *         date1 > date2 1
     *         date1 < date2 2
     *         或参数是null 3
     */
    public static int date_relat(Date date1, Date date2) {
        // Full millisecond instants are compared, not calendar days. Callers therefore pass
        // midnight Dates when they mean whole days. A result of 2 means date1 is earlier.
        if(null == date1 || null == date2) {
            return 3;
        }
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);

        int result = c1.compareTo(c2);
        if (0 == result) {
            return 0;
        } else {
            if(result > 0)
                return 1;
            else
                return 2;
        }
    }
    /**
     *
     *  判断日期是否在当前时间之后
     */
    public static boolean is_today_within (Date after) {
        // The current instant, not midnight, is compared, so this is true only when after lies
        // strictly later than now. An equal, earlier or null date gives false.
        if(null != after) {
            Date today = new Date(System.currentTimeMillis());
            if(2 == Str.date_relat(today, after)){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     *  获取阳历某年之中的某月有多少天
     */
    public static int get_date_month_day_count(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // The month here is one-based. Setting the day to 1 stops a current day such as 31 from
        // rolling February into March before the maximum is read, so (2024, 2) gives 29.
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    /**
     *  传入阳历某年某月某日，返回对应的农历日期
     */
    public static String get_date_lunar(int year, int month, int day, boolean yymmdd) {
        Calendar cal = Calendar.getInstance();
        // The month is converted from one-based, and the time of day stays at the current clock
        // time.
        cal.set(year, month-1, day);
        return new CalendarLunar(cal).toString(yymmdd);
    }
    /**
     * 农历转换阳历
     */
    public static String get_date_lunar_to_solar(String str_lunar) {
        return new CalendarLunar().lunarTosolar(str_lunar);
    }
    /**
     *  to_date
     *      传入String类型的时间，返回date类型
     */
    public static Date to_date_short(String strDate) {
        return Str.to_date(strDate, "yyyy-MM-dd");
    }
    public static Date to_date(String strDate) {
        return Str.to_date(strDate, "yyyy-MM-dd HH:mm:ss");
    }
    public static Date to_date(String strDate, String pattern){
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        // This parse overload returns null on failure instead of throwing, which is why the date
        // methods check for null. It reads only a matching prefix, so a trailing time after
        // yyyy-MM-dd is ignored.
        ParsePosition pos = new ParsePosition(0);
        return formatter.parse(strDate, pos);
    }
    /**
     * 获取当前年份
     *
     * @return
     */
    public static int get_date_year() {
        // The year is taken from the current date formatted as "yyyy".
        return Integer.parseInt(get_date_str("yyyy"));
    }
    public static String replace_char(String str){
        // The list holds ASCII and full-width punctuation plus the ASCII and ideographic spaces.
        // The two-character entries "……" and "——" are removed as whole pairs, so "a-b（c）" becomes
        // "abc".
        String[] arr = { "~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")",
                "-", "_", "=", "+", "\\", "|", "[", "]", "{", "}", ";", ":", "'",
                "\"", ",", ".", "<", ">", "/", "?", " ", "～", "！", "＠", "＃",
                "￥", "％", "……", "＆", "×", "（", "）", "－", "——", "＝", "＋",
                "＼", "｜", "【", "】", "｛", "｝", "；", "：", "‘", "’", "“", "”",
                "，", "。", "《", "》", "、", "？", "　" };
        for(int i = 0 ; i <  arr.length ; i++) {
            str = str.replace(arr[i], "");
        }
        return str;
    }
    public static boolean check_char(String str){
        // The same list as in replace_char. The method returns true only when no entry occurs
        // anywhere in str, so the two lists must be changed together.
        String[] arr = { "~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")",
                "-", "_", "=", "+", "\\", "|", "[", "]", "{", "}", ";", ":", "'",
                "\"", ",", ".", "<", ">", "/", "?", " ", "～", "！", "＠", "＃",
                "￥", "％", "……", "＆", "×", "（", "）", "－", "——", "＝", "＋",
                "＼", "｜", "【", "】", "｛", "｝", "；", "：", "‘", "’", "“", "”",
                "，", "。", "《", "》", "、", "？", "　" };
        for(int i = 0 ; i <  arr.length ; i++) {
            if(str.indexOf(arr[i]) > -1) {
                return false;
            }
        }
        return true;
    }
    /*************         剪切板部分        **************/
    public static void copy(Context context, String str) {
        // setText replaces the current clipboard content with str as plain text.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(str);
    }
    public static String paste(Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Surrounding whitespace is trimmed from the pasted text; an empty clipboard gives "".
        CharSequence text = cmb.getText();
        return text == null ? "" : text.toString().trim();
    }
}
