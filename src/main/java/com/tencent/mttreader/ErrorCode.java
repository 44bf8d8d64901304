package com.tencent.mttreader;

/**
 * Status codes returned by the controller; zero is success and every failure is negative, so
 * openBookFailed reports 10000 minus the code, e.g. -8 becomes 10008.
 */
public interface ErrorCode {

	int NOERROR = 0;
	// 需要更大的BUFFER的返回值
	int NEEDMOREBUFFER = -1;
	// 解析参数,数值出现超出范围的
	int PARSEPARA_RANGEERROR = -2;
	// Display的DisPlay过程中读字节错误
	int DIS_READBYTE_ERROR = -6;

	//不支持的编码类型
	int UNSUPPORT_ENCODING = -5;
	
	//设置视图大小get the size of the screen is 0
	int VIEW_SIZE_ERROR=-7;
	//File not found
	int FILE_NOT_FOUND=-8;
	//未知异常
	int UNKNOW_ERROR=-9;

}
