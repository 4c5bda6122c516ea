/*
 * Converts a password to printable Base64 ciphertext and salt through SecurityUtil and back. main
 * prints two encodings, then decrypts a pair entered at the console.
 */
package org.fenvetor.redis.util;

import java.util.Scanner;

public class DecodePassword {
	private SecurityUtil securityUtil = new SecurityUtil();
	public String decode(String password, String salt) {

		byte[] sm = Base64.decode(password.toCharArray());
		byte[] sale = Base64.decode(salt.toCharArray());
		String decodepassword = null;
		try {
			// Any decryption error is printed and null is returned.
			decodepassword = securityUtil.decrypt(sm, sale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodepassword;
	}

	public String encode(String password) {
		SecurityUtil securityUtil = new SecurityUtil();

		byte[] sm = null;
		try {
			sm = securityUtil.encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The salt comes from the same SecurityUtil object that ran encrypt.
		byte[] sale = securityUtil.getSalt();
		String _sale = String.valueOf(Base64.encode(sale));
		String _sm = String.valueOf(Base64.encode(sm));

		return "sale:" + _sale + "    password:" + _sm;
	}

	public static String[] systemIn (){
		Scanner sc = new Scanner(System.in);// 从键盘接收数据
		String input = sc.next();
		// next() reads one whitespace-free token, so "abc--xyz" gives two parts, while "abc" or
		// "a--b--c" gives one or three and main asks again.
		return input.split("--");
	}
	public static void main(String[] args) {
		System.out.println(new DecodePassword().encode("<password1>"));
		System.out.println(new DecodePassword().encode("<password2>"));
		String[] pass=systemIn();
		while (pass.length!=2){
			System.out.println("格式错误");
			pass=systemIn();
		}

		System.out.println(new DecodePassword().decode(pass[0],pass[1]));
	}
}
