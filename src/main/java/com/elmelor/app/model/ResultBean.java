/*
 * Parses a generic JSON result into a success flag, a message and optional order data such as
 * totals, order number, paid amount and payment id. The JSONObject overload does the mapping. The
 * InputStream overload reads the whole stream, builds the object and hands it to that overload.
 * Both overloads report any failure as an AppException.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 通用结果实体类，包含是否成功和提示消息
 *
 */
public class ResultBean extends Entity {
    //是否成功
    private boolean Success;//1:success;0:false
    //提示消息
    private String Msg;
    //合计购买数量
    private int totalQuantity;
    //合计购买金额
    private double totalAmount;
    //订单号
    private String order_no;
    //实际付款金额
    private double real_amount;
    //付款方式
    private int payment_id;

    /**
     * Success is true only when status exists and equals "1" after trimming. Every other field is
     * copied only when its key is present and its text is not blank, so absent fields stay false,
     * null or 0.
     */
    public static ResultBean parse(JSONObject jsonObject) throws IOException, AppException {//根据JSON判断是否成功

        try {
            ResultBean result = new ResultBean();
            //status 1：成功，其他：失败
            if (jsonObject.has("status") && jsonObject.getString("status").trim().equals("1"))
                result.setSuccess(true);
            else
                result.setSuccess(false);
            // A blank msg leaves Msg null, so callers must allow for a null message.
            if (jsonObject.has("msg") && !jsonObject.getString("msg").trim().equals(""))
                result.setMsg(jsonObject.getString("msg"));
            if (jsonObject.has("totalquantity") && !jsonObject.getString("totalquantity").trim().equals(""))
                result.setTotalQuantity(jsonObject.getInt("totalquantity"));
            if (jsonObject.has("totalamount") && !jsonObject.getString("totalamount").trim().equals(""))
                result.setTotalAmount(jsonObject.getDouble("totalamount"));
            if (jsonObject.has("order_no") && !jsonObject.getString("order_no").trim().equals(""))
                result.setOrder_no(jsonObject.getString("order_no"));
            if (jsonObject.has("payment_id") && !jsonObject.getString("payment_id").trim().equals(""))
                result.setPayment_id(jsonObject.getInt("payment_id"));
            if (jsonObject.has("real_amount") && !jsonObject.getString("real_amount").trim().equals(""))
                result.setReal_amount(jsonObject.getDouble("real_amount"));
            return result;
        } catch (Exception e) {
            throw AppException.json(e);
        }
    }

    /**
     * Reads the stream to the end, decodes it with the default charset and delegates the mapping
     * to parse(JSONObject).
     */
    public static ResultBean parse(InputStream inputStream) throws IOException, AppException {

        try {
            byte[] data = Entity.readStream(inputStream);
            String jsonstr = new String(data);
            JSONObject jsonObject = new JSONObject(jsonstr);
            return parse(jsonObject);
        } catch (Exception e) {
            // Errors from reading, from JSON syntax or from the delegated parse are all wrapped
            // again here.
            throw AppException.json(e);
        }
    }

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        this.Success = success;
    }

    public String getMsg() {
        return Msg;
    }

    public void setMsg(String msg) {
        this.Msg = msg;
    }

    public int getTotalQuantity() {
        return totalQuantity;
    }

    public void setTotalQuantity(int totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public double getReal_amount() {
        return real_amount;
    }

    public void setReal_amount(double real_amount) {
        this.real_amount = real_amount;
    }

    public int getPayment_id() {
        return payment_id;
    }

    public void setPayment_id(int payment_id) {
        this.payment_id = payment_id;
    }

    @Override
    public String toString() {
        // Prints the flag as 1 or 0; for example, success with msg "ok" gives "RESULT:
        // Success:1,MSG:ok".
        return String.format("RESULT: Success:%d,MSG:%s", Success ? 1 : 0, Msg);
    }

}
