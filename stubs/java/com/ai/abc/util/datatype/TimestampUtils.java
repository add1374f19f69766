// Stand-in for the maker's framework class (that cannot be had): turns a
// "yyyy-MM-dd HH:mm:ss" string into a Timestamp.
package com.ai.abc.util.datatype;

import com.ai.abc.exception.BaseException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimestampUtils {

    public static Timestamp dateTimeStringToTimestamp(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        try {
            return new Timestamp(format.parse(dateTime).getTime());
        } catch (ParseException | NullPointerException e) {
            throw new BaseException("时间格式不合法: " + dateTime);
        }
    }
}
