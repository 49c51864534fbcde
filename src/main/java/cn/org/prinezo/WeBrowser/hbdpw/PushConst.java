/*
 * Message code that PushClient uses for each received server line.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

public interface PushConst
{
	final static int PUSH_MSG = 100;
}
