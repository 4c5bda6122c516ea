package org.fenvetor.redis.test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.fenvetor.redis.servicemanager.RedisServiceHandler;

public class Test4 {
	public static void main(String[] args) {
		RedisServiceHandler redisServiceHandler = RedisServiceHandler.getInstance();
		redisServiceHandler.hset("TEST", "qqqqq1", "weeee");
		
		// With core size 1 and an unbounded queue the pool never adds threads beyond one. The 100
		// tasks run one at a time in submission order.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 8, 0L, TimeUnit.MINUTES, new LinkedBlockingQueue());
		final Date runStart = new Date();
		for (int i=0;i<100;i++){
			final int n = i;
			  try{
			   threadPoolExecutor.execute(new Runnable() {
			@Override
		    public void run() {
					Date tstart = new Date();
					System.out.println(n + "--" + new SimpleDateFormat("HH:mm:ss.SSS").format(tstart));
					// toString() throws NullPointerException when the hash field is absent.
					String str =  redisServiceHandler.hget("TEST", "qqqqq1").toString();
					System.out.println(n+":"+str);
					Date tend = new Date();
					System.out.println(n+"end time:" + new SimpleDateFormat("HH:mm:ss.SSS").format(tend));
					System.out.println(n+":耗时：" + String.valueOf(tend.getTime() - tstart.getTime()));
					// Task 99 is submitted last, and with a single worker it also runs last, so its
					// end is the end of the whole run.
					if (n == 99) {
						System.out.println("end time:" + new SimpleDateFormat("HH:mm:ss.SSS").format(tend));
						System.out.println("总耗时：" + String.valueOf(tend.getTime() - runStart.getTime()));
					}
				}
				});
			  }catch(Exception e){
				  System.out.println(i+":"+e.getLocalizedMessage());
			  }
			
		}
		// The queued tasks still run; the worker thread ends after the last one.
		threadPoolExecutor.shutdown();
	}

}
