/*
 * Turns a result code string into a small JSON text of the form {"code":"…","message":"…"},
 * pairing each known code with one of the fixed messages held in the static constants. The single
 * static method does all the work: long inputs are returned unchanged, numeric ones go through a
 * switch, and unparsable or unknown ones yield code -1 with a default message.
 */
package com.gardaza.pdf.mobile.sign.util;

import org.apache.commons.lang.StringUtils;

/**
 * code转换类
 */
public class ResultCodeHandler {

	/**
	 * message 
	 */
	private static String CODE_MESSAGE_0="成功";
	/**
	 * Each CODE_MESSAGE_n is chosen only by case n of the switch in doHandlerResult; there are no
	 * constants for 24, 28 or 29.
	 */
	private static String CODE_MESSAGE_1="无法连接到服务器，请检查网络配置是否正确";
	private static String CODE_MESSAGE_2="无法找到印模，请确认传递的纳税人识别号或纳税人名称以及识别码正确";
	private static String CODE_MESSAGE_3="签章文件路径不存在";
	private static String CODE_MESSAGE_4="签章完成后文件的保存路径不存在";
	private static String CODE_MESSAGE_5="添加签章日志失败";
	private static String CODE_MESSAGE_6="签名服务后台程序异常，无法进行签名";
	private static String CODE_MESSAGE_7="未匹配到关键字";
	private static String CODE_MESSAGE_8="关键字不能为空";
	private static String CODE_MESSAGE_9="签章缺少印章对象";
	private static String CODE_MESSAGE_10="指定签章的页码必须大于0";
	private static String CODE_MESSAGE_11="指定签章的页码超过了文档的最大页数";
	private static String CODE_MESSAGE_12="电子签章系统未授权，请先授权";
	private static String CODE_MESSAGE_13="验证签名失败，待验证文件路径不存在";
	private static String CODE_MESSAGE_14="数字签名验证失败";
	private static String CODE_MESSAGE_15="时间戳验证失败";
	private static String CODE_MESSAGE_16="时间戳与数字签名验证都失败";
	private static String CODE_MESSAGE_17="签名有效但文档后续被修改（例如加注释）";
	private static String CODE_MESSAGE_18="文档内无可验证的签章";
	private static String CODE_MESSAGE_19="印章印章上传失败";
	private static String CODE_MESSAGE_20="印章印章大小超过300K";
	private static String CODE_MESSAGE_21="原印章印章删除不成功";
	private static String CODE_MESSAGE_22="接口调用印章更新,上传的不是图片文件";
	private static String CODE_MESSAGE_23="调用坐标签章接口，String[][]数组参数传递错误";
	private static String CODE_MESSAGE_25="接口调用印模更新,上传的不是bmp图片文件";
	private static String CODE_MESSAGE_26="接口调用印章接口,上传的不是pdf文件";
	private static String CODE_MESSAGE_27="接口调用根据关键字签章支持WPS软件中显示签章，不支持文件中存在多个关键字";
	private static String CODE_MESSAGE_30="带有签名域的PDF文件未签章";
	private static String CODE_MESSAGE_31="合成的临时pdf不存在";
	private static String CODE_MESSAGE_32="调用服务返回值错误";
	private static String CODE_MESSAGE_33="传入的必填参数不能为空";
	private static String CODE_MESSAGE_34="获取印模信息错误";
	private static String CODE_MESSAGE_35="证书序列号不能为空";
	private static String CODE_MESSAGE_36="传入的参数内容缺失";
	private static String CODE_MESSAGE_99="其他异常";

	/**
	 * Inputs longer than this many characters skip parsing and are returned untouched.
	 */
	private static int MIN_LENGTH=10;
	
	/**
	 * The code in the output echoes the input text, not the parsed int, so "05" matches case 5 but
	 * yields code "05".
	 */
	public static String doHandlerResult(String resultCode){
		//默认code
		String code = "-1";
		//默认返回信息
		String message = "其他错误";
		// For example, "12345678901" (11 characters) is returned unchanged, while a 10-character
		// string still goes to parseInt.
		if (StringUtils.isNotBlank(resultCode)&&resultCode.length()>MIN_LENGTH) {
			return resultCode;
		}
		// Any parse failure jumps to the catch, which prints the stack trace to standard error and
		// returns the same default JSON as an unmatched code.
		try {
			// parseInt throws on null, empty, whitespace-padded or non-numeric text and on values
			// outside int range; a leading + or - is accepted, so "+3" gives code "+3".
			switch(Integer.parseInt(resultCode)){
			case 0:code=resultCode;message=CODE_MESSAGE_0;break;
			case 1:code=resultCode;message=CODE_MESSAGE_1;break;
			case 2:code=resultCode;message=CODE_MESSAGE_2;break;
			case 3:code=resultCode;message=CODE_MESSAGE_3;break;
			case 4:code=resultCode;message=CODE_MESSAGE_4;break;
			case 5:code=resultCode;message=CODE_MESSAGE_5;break;
			case 6:code=resultCode;message=CODE_MESSAGE_6;break;
			case 7:code=resultCode;message=CODE_MESSAGE_7;break;
			case 8:code=resultCode;message=CODE_MESSAGE_8;break;
			case 9:code=resultCode;message=CODE_MESSAGE_9;break;
			case 10:code=resultCode;message=CODE_MESSAGE_10;break;
			case 11:code=resultCode;message=CODE_MESSAGE_11;break;
			case 12:code=resultCode;message=CODE_MESSAGE_12;break;
			case 13:code=resultCode;message=CODE_MESSAGE_13;break;
			case 14:code=resultCode;message=CODE_MESSAGE_14;break;
			case 15:code=resultCode;message=CODE_MESSAGE_15;break;
			case 16:code=resultCode;message=CODE_MESSAGE_16;break;
			case 17:code=resultCode;message=CODE_MESSAGE_17;break;
			case 18:code=resultCode;message=CODE_MESSAGE_18;break;
			case 19:code=resultCode;message=CODE_MESSAGE_19;break;
			case 20:code=resultCode;message=CODE_MESSAGE_20;break;
			case 21:code=resultCode;message=CODE_MESSAGE_21;break;
			case 22:code=resultCode;message=CODE_MESSAGE_22;break;
			case 23:code=resultCode;message=CODE_MESSAGE_23;break;
			case 25:code=resultCode;message=CODE_MESSAGE_25;break;
			case 26:code=resultCode;message=CODE_MESSAGE_26;break;
			case 27:code=resultCode;message=CODE_MESSAGE_27;break;
			case 30:code=resultCode;message=CODE_MESSAGE_30;break;
			case 31:code=resultCode;message=CODE_MESSAGE_31;break;
			case 32:code=resultCode;message=CODE_MESSAGE_32;break;
			case 33:code=resultCode;message=CODE_MESSAGE_33;break;
			case 34:code=resultCode;message=CODE_MESSAGE_34;break;
			case 35:code=resultCode;message=CODE_MESSAGE_35;break;
			case 36:code=resultCode;message=CODE_MESSAGE_36;break;
			case 99:code=resultCode;message=CODE_MESSAGE_99;break;
			// Numbers without a case, such as 24 or 100, keep code -1 and the message 其他错误.
			default:
				//使用默认值
				break;
			}
		} catch (Exception e) {
			// 打印转换异常
			e.printStackTrace();
			
			//返回默认结果
			return "{\"code\":\"" + code
					+ "\"," + "\"message\":\"" + message + "\"" + "}";
		}
		// Built by plain concatenation with no escaping; the result stays valid JSON because code
		// is then either -1 or digits with an optional sign, and none of the messages contain
		// quotes or backslashes.
		return "{\"code\":\"" + code
				+ "\"," + "\"message\":\"" + message + "\"" + "}";
	}
}
