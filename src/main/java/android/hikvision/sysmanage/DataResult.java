/*
 * Holder for a traffic count: bytes sent and received, an elapsed time in microseconds, and a
 * result code. Note that the three-argument constructor takes the time first.
 */
package android.hikvision.sysmanage;

public class DataResult{
    public	long      sendDataLength;
    public	long      recvDataLength;
    public	long      time;//us

    public DataResult(){}

    public DataResult(long uSecond,long sendLength,long recvLength){
        this.sendDataLength = sendLength;
        this.recvDataLength = recvLength;
        this.time = uSecond;
    }
    public int result;
}
