// Stand-in for the UC game SDK's callback interface: every SDK answer arrives here.
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {

	void callback(int code, T data);
}
