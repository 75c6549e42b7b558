// Stand-in for the gateway client's HTTP methods (mtopsdk): not the real library.
package mtopsdk.mtop.domain;

public enum MethodEnum {
    GET, POST
}
