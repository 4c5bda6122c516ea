/*
 * Prints 3, 2 and 1 from a do-while countdown, then 1.
 */
package org.fenvetor.redis.test;

public class Test3 {
	public static void main(String[] args) {
		int index=0;
		int loop=3;
		do {
			System.out.println(loop);
		} while (--loop >= 1);
				index=loop=1;
		System.out.println(index);
	}
}
