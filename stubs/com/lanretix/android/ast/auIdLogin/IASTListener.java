// Stand-in for another library's listener interface (that library can't be had here).
package com.lanretix.android.ast.auIdLogin;

public interface IASTListener {
    void onLogin();

    void onLogout();
}
