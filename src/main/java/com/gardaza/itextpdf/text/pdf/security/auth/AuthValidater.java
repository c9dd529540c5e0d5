/*
 * Checks a decrypted license against the local machine, the current date and a usage count. A
 * static initializer loads the license from a fixed path through DecryptUtil and AuthParser, then
 * reads the local IP and MAC through IpUtil. The parsed license lives in the shared static
 * authParser. Each validator returns false when authParser is unset, and catches any exception,
 * logs it and returns false. validateAll combines the checks, choosing between trial and regular
 * rules.
 */
package com.gardaza.itextpdf.text.pdf.security.auth;

import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

public class AuthValidater {
	private static final Logger logger = Logger.getLogger(AuthValidater.class);

	/**
	 * Null until a license decrypts and parses; every validator treats null as a failed check.
	 */
	private static AuthParser authParser;

	private static String localMac;// 完成初始化工作需要获得的本地MAC地址
	private static String localIP;// 完成初始化工作需要获得的本地IP地址

	static {
		// Runs once when the class loads, so the local address stays as first read and the license
		// changes only through a later call to loadLicense(String).
		loadLicense();
		loadAddress();
	}

	public static String getHashCode() {
		return AuthParser.getProjectHash();
	}

	public static String getValidateData() {
		// Joined with semicolons as projectNo;IP;MAC.
		return authParser.getProjectNo() + ";" + localIP + ";" + localMac;
	}

	/**
	 * 读取本地IP和MAC地址
	 */
	private static void loadAddress() {
		localIP = IpUtil.getLocalIP();// 获得本地IP地址
		localMac = IpUtil.getMac();// 获得本地MAC地址
	}

	private static void loadLicense() {
		// Unix-style default path, replaced on Windows.
		String licPath = "/auth/auth.lic";
		if (IpUtil.isWindowsOS()) {
			licPath = "C:\\auth\\auth.lic";
		}
		loadLicense(licPath);
	}

	/**
	 * Returns false before touching authParser when the file is missing or cannot be decrypted, so
	 * a previously loaded license stays in effect.
	 */
	public static boolean loadLicense(String path) {
		// 判断安全初始化文件
		if (!new File(path).exists()) {
			logger.info("初始化文件不存在，文件路径：" + path);
			return false;
		}

		// 解析安全初始化文件
		byte[] deXmlBytes = null;
		try {
			byte[] licBytes = FileUtil.readBytesFromFile(path);
			// The file bytes are turned into text and handed to DecryptUtil, which logs its own
			// errors and returns null instead of throwing.
			deXmlBytes = DecryptUtil.decrypy(new String(licBytes));
		} catch (Exception e) {
			logger.info("非法的授权文件");
			logger.error(CommonUtil.getExceptionInfo(e));
			return false;
		}
		if (deXmlBytes == null) {
			logger.info("非法的授权文件");
			return false;
		}
		authParser = new AuthParser();
		authParser.parse(new ByteArrayInputStream(deXmlBytes));
		logger.info("加载初始化文件成功");
		if (authParser != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 验证授权文件是否已加载
	 */
	public static boolean validateLic() {
		if (authParser != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 验证IP是否合法
	 */
	public static boolean validateIp() {
		try {
			if (authParser == null) {
				return false;
			}
			// The local IP must equal one listed entry exactly.
			if (authParser.getIpList().contains(localIP)) {
				return true;
			}

			logger.info("IP地址验证不通过，授权使用的IP:" + authParser.getIpList() + "，本地IP:" + localIP);
			return false;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
			return false;
		}
	}

	/**
	 * 验证MAC是否合法
	 */
	public static boolean validateMac() {
		try {
			if (authParser == null) {
				return false;
			}
			// Same exact-match rule as validateIp, applied to the MAC list.
			if (authParser.getMacList().contains(localMac)) {
				return true;
			}

			logger.info("MAC地址验证不通过，授权使用的MAC:[" + authParser.getMacList() + "],本地MAC:[" + localMac + "]");
			return false;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
			return false;
		}
	}

	/**
	 * 验证授权使用日期是否合法：
	 * 
	 * (1),判断该模块的授权时间是否大于当前时间
	 * (2),判断该模块的授权时间是否小于一个月后的当前日期，如果小于则给出渐近提示信息
	 */
	public static boolean validateDate(String productId, String moduleId) {
		try {
			if (authParser == null) {
				return false;
			}
			// Passes only when the module exists, has a non-empty date that parses, and that date
			// is not before now.
			Module module = authParser.getModultAuth(productId, moduleId);
			if (module == null) {
				logger.info("该模块未授权，不允许使用！");
				return false;
			}
			if (module.getDate() == null || module.getDate().length() <= 0) {
				logger.info("授权时间为空，不允许使用！");
				return false;
			}
			// A null parse result is handled the same way as an empty date.
			Date authDate = IpUtil.getDate(module.getDate());
			if (authDate == null) {
				logger.info("授权时间为空，不允许使用！");
				return false;
			}
			if (authDate.before(new Date())) {
				logger.info("授权使用时间已经过期，请重新购买授权！");
				return false;
			}

			// Example: 20 days left logs a renewal warning but still returns true.
			int daysLast = IpUtil.daysBetween(new Date(), authDate);
			if (daysLast < 30) {
				logger.info(String.format("授权使用时间还剩下%d天，请重新购买授权时间！", daysLast));
			}

			return true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
			return false;
		}
	}

	/**
	 * 验证授权使用次数是否合法：
	 * 
	 * (1),判断该模块的授权次数是否小于当前次数，
	 * (2),判断剩余次数是否小于授权次数的10%，如果小于则给出渐近提示信息
	 */
	public static boolean validateNum(String productId, String moduleId, int trueNum) {
		try {
			if (authParser == null) {
				return false;
			}
			Module module = authParser.getModultAuth(productId, moduleId);
			if (module == null) {
				logger.info("该模块未授权，不允许使用！");
				return false;
			}
			if (module.getNum() == null || module.getNum().length() <= 0) {
				logger.info("授权次数为空，不允许使用！");
				return false;
			}
			// A non-numeric count throws here and is caught below, giving false.
			int authNum = Integer.valueOf(module.getNum());
			// Using exactly the licensed count still passes, leaving 0.
			if (trueNum > authNum) {
				logger.info("授权次数已经用完，不允许使用！");
				return false;
			}

			int numLast = authNum - trueNum;
			// Integer division sets the warning threshold: authNum 100 and trueNum 95 leave 5,
			// below 10, so it warns. With authNum under 10 the threshold is 0 and no warning is
			// logged.
			if (numLast < (authNum / 10)) {
				logger.info(String.format("授权次数还剩下%d次，请重新购买授权次数！", numLast));
			}
			return true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
			return false;
		}
	}

	/**
	 * 判断改模块是否是试用模块
	 * type=0表示试用模块
	 */
	public static boolean isTestModel(String productId, String moduleId) {
		try {
			if (authParser == null) {
				return false;
			}
			Module module = authParser.getModultAuth(productId, moduleId);
			if (module == null) {
				logger.info("该模块未授权，不允许使用！");
				return false;
			}

			// A missing type throws and is caught, giving false; only the string "0" marks a trial
			// module.
			if (!module.getType().equals("0")) {
				return false;
			}

			return true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
			return false;
		}
	}

	/**
	 * 试用模块只验证授权日期，其余验证MAC地址和授权日期
	 */
	public static boolean validateAll(String productId, String moduleId) {
		// A trial module needs only a valid date for the requested ids.
		if (isTestModel(productId, moduleId)) {
			return validateDate(productId, moduleId);
		} else {
			// Other modules need a matching MAC and a valid date for product CLD-0001 module 0;
			// the passed ids are not used on this path.
			if (validateMac() && validateDate("CLD-0001", "0")) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static String getProjectNo() {
		// Unlike the validators, this reads authParser without a null check, so a license must
		// already have loaded.
		return authParser.getProjectNo();
	}
}
