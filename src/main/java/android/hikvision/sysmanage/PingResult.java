/*
 * Holder for a ping outcome: packets sent, replies, average delay in milliseconds, a last-time
 * value and a result code. The four-argument constructor leaves result at 0.
 */
package android.hikvision.sysmanage;

public class PingResult{
    public	long      averageDelayTime;//ms
    public	int      lastTimes;//ms
    public	int      pingPackageCount;
    public	int      replayCount;
    /*
	错误代码：
	0:ping成功 pingPackageCount replayCount 都不为0时
	1：无效的ip地址
	2：无法解析符号名
	3：Net Unreachable
	4：未知错误
	*/
	public int result;
	public PingResult(int pingPackageCount,int replayCount,long averageDelayTime,int lastTimes){
            this.pingPackageCount = pingPackageCount;
            this.replayCount = replayCount;
            this.averageDelayTime = averageDelayTime;
            this.lastTimes = lastTimes;
        }
    public PingResult(){}

}
