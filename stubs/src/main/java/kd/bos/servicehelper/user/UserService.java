// Stand-in for the host platform: the user service a filter builder asks for the current user's
// values (here the current user of the RequestContext).
package kd.bos.servicehelper.user;

public class UserService {
}
