package g;

/**
 * A menu presenter: d the menu it presents and f the callback it reports to.
 */
public class k_2 {
    public f.n_2 d;
    public f.z_2 f;
}
