/*
 * Measures in degrees how far a view direction is from a box, plus a slope helper, all on plain
 * doubles. rayToBoxAngle turns yaw and pitch into a unit direction and returns 0 when a slab
 * test finds the ray hits the box. Otherwise it returns the smallest angle to the box centre or
 * any of its eight corners.
 */
package alnoria.bedrockguard;

/**
 * 向き・方向角度の純関数群。Bukkit・NMS への依存なし。
 */
final class AimMath {

    /**
     * 視点原点と視線(yaw/pitch) から AABB への最小角度 (度) を返す。
     * 視線が箱と交差すれば 0.0 を返す。交差しなければ中心と各コーナーへの
     * 最小角度を返す。
     */
    static double rayToBoxAngle(double ex, double ey, double ez,
                                   float yaw, float pitch,
                                   double minX, double minY, double minZ,
                                   double maxX, double maxY, double maxZ) {
        double rYaw = Math.toRadians(yaw), rPitch = Math.toRadians(pitch);
        // yaw/pitch から求めた視線の単位ベクトル
        double dx = -Math.sin(rYaw) * Math.cos(rPitch);
        double dy = -Math.sin(rPitch);
        double dz =  Math.cos(rYaw) * Math.cos(rPitch);

        if (intersectsBox(ex, ey, ez, dx, dy, dz, minX, minY, minZ, maxX, maxY, maxZ)) return 0.0;

        // 箱に当たらなければ中心と各コーナーへの最小角度を返す
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2, cz = (minZ + maxZ) / 2;
        // The result is the smallest of nine sampled angles, the centre first and then each
        // corner.
        double best = angleBetween(dx, dy, dz, cx - ex, cy - ey, cz - ez);
        for (double x : new double[]{minX, maxX})
            for (double y : new double[]{minY, maxY})
                for (double z : new double[]{minZ, maxZ})
                    best = Math.min(best, angleBetween(dx, dy, dz, x - ex, y - ey, z - ez));
        return best;
    }

    /** 水平距離 (hypot(dx, dz)) に対する縦距離 dy の比を返す */
    static double elevationSlope(double dx, double dz, double dy) {
        // With dx and dz both 0 the division gives an infinite result, or NaN when dy is also 0.
        return dy / Math.hypot(dx, dz);
    }

    /** 単位ベクトル v とベクトル w の間の角度 (度) */
    private static double angleBetween(double vx, double vy, double vz, double wx, double wy, double wz) {
        double dot = vx * wx + vy * wy + vz * wz;
        double len = Math.sqrt(wx * wx + wy * wy + wz * wz);
        // Clamping keeps rounding from pushing the cosine outside [-1, 1], where acos would return
        // NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / len))));
    }

    /** Slab法: 原点(ox,oy,oz)から方向(dx,dy,dz)のレイがAABBと交差するか */
    private static boolean intersectsBox(double ox, double oy, double oz,
            double dx, double dy, double dz,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        // tMin starts at 0 so only the forward ray counts; an origin inside the box still
        // intersects.
        double tMin = 0, tMax = Double.MAX_VALUE;
        for (double[] axis : new double[][]{{ox,dx,minX,maxX},{oy,dy,minY,maxY},{oz,dz,minZ,maxZ}}) {
            // A near-zero component uses a position test instead of dividing by almost zero.
            if (Math.abs(axis[1]) < 1e-12) {
                // レイが軸に平行な場合 - AABB外側にあれば交差しない
                if (axis[0] < axis[2] || axis[0] > axis[3]) return false;
            } else {
                double t1 = (axis[2] - axis[0]) / axis[1];
                double t2 = (axis[3] - axis[0]) / axis[1];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                // When entry along one axis comes after exit along another, the slabs never
                // overlap and the ray misses.
                if (tMin > tMax) return false;
            }
        }
        return true;
    }
}
