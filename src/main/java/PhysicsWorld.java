public final class PhysicsWorld
{
    public PhysicsWorld(Vec2 argGravity, int argIterations)
    {
        gravity = new Vec2();
        iterations = argIterations;
        gravity.vecX = argGravity.vecX;
        gravity.vecY = argGravity.vecY;
        pool = new Solver[128];
        for(int i = 0; i < 128; i++)
            pool[i] = new Solver();

        reset();
    }

    public final void reset()
    {
        bodyCount = 0;
        bodies = null;
        bodies = new Body[64];
        freeList = pool[0];
        activeList = null;
        Solver arb = freeList;
        for(int i = 1; i < 128; i++)
        {
            arb.next = pool[i];
            arb = arb.next;
        }
        arb.next = null;

    }

    private void solveArbiters()
    {
        int count = 0;
        int iter = 27;
        if(GameScreen2.extraSetting == 1)
            iter = 11;
        for(int i = iter; i > 0; i--)
        {
            for(Solver arb = activeList; arb != null; arb = arb.next)
            {
                Body bodyA = arb.bodyA;
                Body bodyB = arb.bodyB;
                Contact contacts[] = arb.contacts;
                for(int j = 0; j < arb.count; j++)
                {
                    Contact c = contacts[j];
                    int rvx = bodyB.accel.vecX - (int)(((long)bodyB.heading * (long)c.vecB.vecY) >> 16) - bodyA.accel.vecX - (int)(((long)-bodyA.heading * (long)c.vecA.vecY) >> 16);
                    int rvy = bodyB.accel.vecY + (int)(((long)bodyB.heading * (long)c.vecB.vecX) >> 16) - bodyA.accel.vecY - (int)(((long)bodyA.heading * (long)c.vecA.vecX) >> 16);
                    int dv = (-(int)(((long)rvx * (long)c.normal.vecX) >> 16) - (int)(((long)rvy * (long)c.normal.vecY) >> 16) + c.angleOffset);
                    int impulse = (int)(((long)c.speed * (long)dv) >> 16);
                    if(GameScreen2.drawHud)
                    {
                        int temp = c.tension;
                        c.tension = java.lang.Math.max(temp + impulse, 0);
                        impulse = c.tension - temp;
                    } else
                    {
                        impulse = java.lang.Math.max(impulse, 0);
                    }
                    int impX = (int)(((long)impulse * (long)c.normal.vecX) >> 16);
                    int impY = (int)(((long)impulse * (long)c.normal.vecY) >> 16);
                    bodyA.accel.vecX -= (int)(((long)bodyA.invWeight * (long)impX) >> 16);
                    bodyA.accel.vecY -= (int)(((long)bodyA.invWeight * (long)impY) >> 16);
                    bodyA.heading -= (int)(((long)bodyA.invArea * (long)((int)(((long)c.vecA.vecX * (long)impY) >> 16) - (int)(((long)c.vecA.vecY * (long)impX) >> 16))) >> 16);
                    bodyB.accel.vecX += (int)(((long)bodyB.invWeight * (long)impX) >> 16);
                    bodyB.accel.vecY += (int)(((long)bodyB.invWeight * (long)impY) >> 16);
                    bodyB.heading += (int)(((long)bodyB.invArea * (long)((int)(((long)c.vecB.vecX * (long)impY) >> 16) - (int)(((long)c.vecB.vecY * (long)impX) >> 16))) >> 16);
                    int dv2 = ((int)(((long)-rvx * (long)c.normal.vecY) >> 16) + (int)(((long)rvy * (long)c.normal.vecX) >> 16));
                    int impulse2 = (int)(((long)c.weight * (long)dv2) >> 16);
                    if(GameScreen2.drawHud)
                    {
                        int limit = (int)(((long)arb.iterations * (long)c.tension) >> 16);
                        int oldLength = c.length;
                        int newImpulse = oldLength + impulse2;
                        if(newImpulse < -limit)
                            newImpulse = -limit;
                        else
                        if(newImpulse > limit)
                            newImpulse = limit;
                        c.length = newImpulse;
                        impulse2 = c.length - oldLength;
                    } else
                    {
                        int limit = (int)(((long)arb.iterations * (long)c.tension) >> 16);
                        impulse2 = java.lang.Math.max(-limit, java.lang.Math.min(impulse2, limit));
                    }
                    impX = (int)(((long)impulse2 * (long)c.normal.vecY) >> 16);
                    impY = (int)(((long)impulse2 * (long)-c.normal.vecX) >> 16);
                    bodyA.accel.vecX -= (int)(((long)bodyA.invWeight * (long)impX) >> 16);
                    bodyA.accel.vecY -= (int)(((long)bodyA.invWeight * (long)impY) >> 16);
                    bodyA.heading -= (int)(((long)bodyA.invArea * (long)((int)(((long)c.vecA.vecX * (long)impY) >> 16) - (int)(((long)c.vecA.vecY * (long)impX) >> 16))) >> 16);
                    bodyB.accel.vecX += (int)(((long)bodyB.invWeight * (long)impX) >> 16);
                    bodyB.accel.vecY += (int)(((long)bodyB.invWeight * (long)impY) >> 16);
                    bodyB.heading += (int)(((long)bodyB.invArea * (long)((int)(((long)c.vecB.vecX * (long)impY) >> 16) - (int)(((long)c.vecB.vecY * (long)impX) >> 16))) >> 16);
                }

            }

        }

    }

    public final void addBody(Body body)
    {
        if(bodyCount >= 64)
            return;
        body.parentIndex = bodyCount;
        bodies[bodyCount++] = body;
    }

    public final void removeBody(Body body)
    {
        int index = -1;
        for(int i = 0; i < bodyCount; i++)
        {
            if(bodies[i] != body)
                continue;
            index = i;
            break;
        }

        if(index < 0)
            return;
        Solver arb = activeList;
        while(arb != null) 
        {
            Solver next = arb.next;
            if(arb.bodyA == body || arb.bodyB == body)
            {
                removeArbiter(arb);
                recycleArbiter(arb);
                arb = activeList;
            } else
            {
                arb = next;
            }
        }
        bodies[index] = null;
        for(int i = index; i < bodyCount - 1; i++)
        {
            bodies[i] = bodies[i + 1];
            bodies[i].parentIndex = i;
        }

        bodyCount--;
    }

    public final void removeArbitersFor(Body body)
    {
        int index = -1;
        for(int i = 0; i < bodyCount; i++)
        {
            if(bodies[i] != body)
                continue;
            index = i;
            break;
        }

        if(index < 0)
            return;
        Solver arb = activeList;
        while(arb != null) 
        {
            Solver next = arb.next;
            if(arb.bodyA == body || arb.bodyB == body)
            {
                removeArbiter(arb);
                recycleArbiter(arb);
                arb = activeList;
            } else
            {
                arb = next;
            }
        }
    }

    public final void step(int dt, boolean doCollide)
    {
        totalTime = System.currentTimeMillis();
        collideTime = System.currentTimeMillis();
        if(doCollide)
            collidePairs();
        collideTime = System.currentTimeMillis() - collideTime;
        integrateTime = System.currentTimeMillis();
        // dead zones below which motion is snapped to zero
        int kAccelerationZone = 563;
        int kVelocityZone = 281;
        int kAngleAccelZone = 555;
        int kAngleVelZone = 277;
        int kAngleZone = 100;
        int kAngleLockFrames = 6;
        int kPosZone = 500;
        if(!highPrecision)
            switch(GameScreen2.currentLevel)
            {
            default:
                kAccelerationZone = 281;
                kVelocityZone = 140;
                kAngleAccelZone = 277;
                kAngleVelZone = 138;
                kAngleZone = 50;
                kAngleLockFrames = 3;
                kPosZone = 250;
                // fall through

            case 3: // '\003'
            case 9: // '\t'
            case 29: // '\035'
                break;
            }
        for(int i = 0; i < bodyCount; i++)
        {
            Body b = bodies[i];
            if(b.invWeight == 0)
                continue;
            int vx = (int)(((long)dt * (long)(gravity.vecX + (int)(((long)b.invWeight * (long)b.velocity.vecX) >> 16))) >> 16);
            int vy = (int)(((long)dt * (long)(gravity.vecY + (int)(((long)b.invWeight * (long)b.velocity.vecY) >> 16))) >> 16);
            if(java.lang.Math.abs(vx) <= kVelocityZone)
                vx = 0;
            if(java.lang.Math.abs(vy) <= kVelocityZone)
                vy = 0;
            b.accel.vecX += vx;
            b.accel.vecY += vy;
            if(java.lang.Math.abs(b.accel.vecX) <= kAccelerationZone)
                b.accel.vecX = 0;
            if(java.lang.Math.abs(b.accel.vecY) <= kAccelerationZone)
                b.accel.vecY = 0;
            int vr = (int)(((long)dt * ((long)b.invArea * (long)b.spin)) >> 32);
            if(java.lang.Math.abs(vr) <= kAngleVelZone)
                vr = 0;
            b.heading += vr;
            if(java.lang.Math.abs(b.heading) <= kAngleAccelZone)
                b.heading = 0;
            clampBody(b);
        }

        Solver arb2 = activeList;
        while(arb2 != null) 
        {
            arb2.solveContacts(0x140000);
            arb2 = arb2.next;
        }
        solveArbiters();
        int kb_x = 65280;
        int kb_a = 6553;
        if(!highPrecision)
            switch(GameScreen2.currentLevel)
            {
            case 3: // '\003'
                kb_x = 65504;
                kb_a = 3553;
                break;

            case 9: // '\t'
            case 29: // '\035'
                kb_x = 65472;
                kb_a = 4253;
                break;

            default:
                kb_x = 65520;
                kb_a = 2553;
                break;
            }
        for(int i = 0; i < bodyCount; i++)
        {
            Body b = bodies[i];
            b.accel.vecX = (int)(((long)b.accel.vecX * (long)kb_x) >> 16);
            b.accel.vecY = (int)(((long)b.accel.vecY * (long)kb_x) >> 16);
            b.heading = (int)(((long)b.heading * (long)kb_x) >> 16);
            if(java.lang.Math.abs(b.accel.vecX) < kb_a)
                b.accel.vecX = 0;
            if(java.lang.Math.abs(b.accel.vecY) < kb_a)
                b.accel.vecY = 0;
            int dx = (int)(((long)dt * (long)b.accel.vecX) >> 16);
            int dy = (int)(((long)dt * (long)b.accel.vecY) >> 16);
            if(java.lang.Math.abs(dx) <= kPosZone)
                dx = 0;
            if(dx == 0)
                b.accel.vecX = 0;
            if(java.lang.Math.abs(dy) <= kPosZone)
                dy = 0;
            if(dy == 0)
                b.accel.vecY = 0;
            b.pos.vecX += dx;
            b.pos.vecY += dy;
            int da = (int)(((long)dt * (long)b.heading) >> 16);
            if(java.lang.Math.abs(da) <= kAngleZone)
                da = 0;
            b.rotationAngle += da;
            b.angle = (int)(((long)b.rotationAngle * (long)GameScreen2.tableScale) >> 12);
            if(java.lang.Math.abs(b.angle - b.flagMode) <= kAngleLockFrames)
                b.angle = b.flagMode;
            else
                b.flagMode = b.angle;
            if(b.angle < 0)
                b.angle += GameScreen2.angleRange;
            if(b.angle < 0)
                while(b.angle < 0) 
                    b.angle += GameScreen2.angleRange;
            if(b.angle > GameScreen2.angleRange)
                b.angle -= GameScreen2.angleRange;
            if(b.angle > GameScreen2.angleRange)
                while(b.angle > GameScreen2.angleRange) 
                    b.angle -= GameScreen2.angleRange;
            b.sinValue = GameScreen2.sineTable[b.angle >> 16];
            b.angle += GameScreen2.quarterAngle;
            if(b.angle > GameScreen2.angleRange)
                b.angle -= GameScreen2.angleRange;
            b.cosValue = GameScreen2.sineTable[b.angle >> 16];
            if(GameScreen2.drawLives)
            {
                GameScreen2.transform.updateFrom(b);
                int size = (int)((((long)b.halfWidth * (long)java.lang.Math.abs(GameScreen2.transform.axisX.vecX) >> 16) + ((long)b.halfHeight * (long)java.lang.Math.abs(GameScreen2.transform.axisY.vecX) >> 16)) * 98304L >> 16);
                b.group = size;
                int height = (int)((((long)b.halfWidth * (long)java.lang.Math.abs(GameScreen2.transform.axisX.vecY) >> 16) + ((long)b.halfHeight * (long)java.lang.Math.abs(GameScreen2.transform.axisY.vecY) >> 16)) * 98304L >> 16);
                b.phase = height;
            }
            b.velocity.vecX = 0;
            b.velocity.vecY = 0;
            b.spin = 0;
        }
        integrateTime = System.currentTimeMillis() - integrateTime;
        totalTime = System.currentTimeMillis() - totalTime;
    }

    private static void clampBody(Body b)
    {
        if(b.accel.vecX < -5898240)
            b.accel.vecX = -5898240;
        if(b.accel.vecX > 5898240)
            b.accel.vecX = 5898240;
        if(b.accel.vecY < -5898240)
            b.accel.vecY = -5898240;
        if(b.accel.vecY > 5898240)
            b.accel.vecY = 5898240;
        if(b.heading < -102943)
            b.heading = -102943;
        if(b.heading > 102943)
            b.heading = 102943;
    }

    private void collidePairs()
    {
        for(int i = 0; i < bodyCount; i++)
        {
            Body bodyA = bodies[i];
            if((bodyA.flags & 0x400) == 1024)
                continue;
            for(int j = i + 1; j < bodyCount; j++)
            {
                Body bodyB = bodies[j];
                if(i == j)
                    continue;
                if((bodyB.flags & 0x400) == 1024)
                    continue;
                if(bodyA.invWeight == 0 && bodyB.invWeight == 0)
                    continue;
                Solver newArb = freeList;
                freeList = freeList.next;
                newArb.next = null;
                if(bodyA.parentIndex < bodyB.parentIndex)
                {
                    newArb.bodyA = bodyA;
                    newArb.bodyB = bodyB;
                } else
                {
                    newArb.bodyA = bodyB;
                    newArb.bodyB = bodyA;
                }
                newArb.count = ContactSolver.collide(newArb.contacts, newArb.bodyA, newArb.bodyB);
                if(newArb.count > 0)
                {
                    int mr = (int)(((long)newArb.bodyA.scale * (long)newArb.bodyB.scale) >> 16);
                    int k = GameScreen2.isqrt(mr);
                    newArb.iterations = k;
                    GameScreen2.collide(newArb.bodyA, newArb.bodyB);
                }
                if(newArb.count <= 0)
                {
                    removeArbiter(newArb);
                    newArb.next = freeList;
                    freeList = newArb;
                    continue;
                }
                Solver oldArb = findArbiter(newArb);
                if(oldArb != null)
                {
                    oldArb.updateContacts(newArb.contacts, newArb.count);
                    newArb.next = freeList;
                    freeList = newArb;
                } else
                {
                    newArb.next = activeList;
                    activeList = newArb;
                }
            }

        }

    }

    private void removeArbiter(Solver oldArb)
    {
        Solver arb = activeList;
        Solver last = null;
        boolean found = false;
        while(arb != null)
        {
            if(arb.bodyA.parentIndex == oldArb.bodyA.parentIndex && arb.bodyB.parentIndex == oldArb.bodyB.parentIndex)
            {
                found = true;
                break;
            }
            last = arb;
            arb = arb.next;
        }
        if(!found)
            return;
        if(last != null)
        {
            last.next = arb.next;
            if(arb != oldArb)
                recycleArbiter(arb);
        } else
        {
            last = activeList;
            activeList = activeList.next;
            if(arb != oldArb)
                recycleArbiter(last);
        }
    }

    private Solver findArbiter(Solver s)
    {
        for(Solver arb = activeList; arb != null; arb = arb.next)
            if(arb.bodyA.parentIndex == s.bodyA.parentIndex && arb.bodyB.parentIndex == s.bodyB.parentIndex)
                return arb;

        return null;
    }

    private void recycleArbiter(Solver arb)
    {
        arb.next = freeList;
        freeList = arb;
    }

    public Vec2 gravity;
    public Body bodies[];
    public Solver freeList;
    public Solver activeList;
    public int iterations;
    public Solver pool[];
    public int bodyCount;
    public static boolean highPrecision = true;
    public static long totalTime;
    public static long collideTime;
    public static long integrateTime;
}
