/**
 * Simulates up to 64 rigid bodies in 16.16 fixed point, where a product of two values is shifted
 * right by 16: 0x8000 times 0x20000 gives 0x10000, that is 0.5 times 2 equals 1. Contact pairs
 * live in Solver objects from a pool of 128, linked onto either freeList or activeList. Each step
 * runs collidePairs to create, refresh or drop Solvers, integrates forces, calls preStep on each
 * active Solver, runs the impulse passes, then damps and moves bodies. Tuning comes from static
 * GameScreen2 settings, and reset, which the constructor calls, must run before bodies are added.
 */
public final class PhysicsWorld
{
    public PhysicsWorld(Vec2 argGravity, int argIterations)
    {
        // Gravity is copied component by component, so later changes to the caller's vector do not
        // reach the world.
        gravity = new Vec2();
        iterations = argIterations;
        gravity.vecX = argGravity.vecX;
        gravity.vecY = argGravity.vecY;
        pool = new Solver[128];
        for(int i = 0; i < 128; i++)
            pool[i] = new Solver();

        reset();
    }

    /**
     * Drops every body and arbiter and relinks the whole pool into the free list in array order,
     * ending with a null link; the active list starts empty.
     */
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

    /**
     * Each pass gives every active contact a normal impulse from its relative velocity and bias,
     * then a friction impulse bounded by friction times the normal impulse. The pass count is 27,
     * or 11 when GameScreen2.extraSetting is 1; the iterations field is not read here.
     */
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
                    // This is the velocity of B relative to A at the contact point. Each body's
                    // angular velocity crossed with its contact offset, which in 2D is (-w*ry,
                    // w*rx), is added to its linear velocity.
                    int rvx = bodyB.velocity.vecX - (int)(((long)bodyB.angularVelocity * c.relB.vecY) >> 16) - bodyA.velocity.vecX - (int)(((long)-bodyA.angularVelocity * c.relA.vecY) >> 16);
                    int rvy = bodyB.velocity.vecY + (int)(((long)bodyB.angularVelocity * c.relB.vecX) >> 16) - bodyA.velocity.vecY - (int)(((long)bodyA.angularVelocity * c.relA.vecX) >> 16);
                    int dv = (-(int)(((long)rvx * c.normal.vecX) >> 16) - (int)(((long)rvy * c.normal.vecY) >> 16) + c.bias);
                    int impulse = (int)(((long)c.massNormal * dv) >> 16);
                    // With accumulation, the running total is clamped to zero or more and only the
                    // change is applied, so an earlier push can be partly taken back. Without it,
                    // each pass's impulse is clamped to zero or more on its own.
                    if(GameScreen2.accumulateImpulses)
                    {
                        int temp = c.normalImpulse;
                        c.normalImpulse = Math.max(temp + impulse, 0);
                        impulse = c.normalImpulse - temp;
                    } else
                    {
                        impulse = java.lang.Math.max(impulse, 0);
                    }
                    int impX = (int)(((long)impulse * (long)c.normal.vecX) >> 16);
                    int impY = (int)(((long)impulse * (long)c.normal.vecY) >> 16);
                    // The impulse along the normal is equal and opposite: A loses and B gains
                    // velocity scaled by inverse mass, and spin scaled by inverse inertia times
                    // offset crossed with impulse.
                    bodyA.velocity.vecX -= (int)(((long)bodyA.invMass * impX) >> 16);
                    bodyA.velocity.vecY -= (int)(((long)bodyA.invMass * impY) >> 16);
                    bodyA.angularVelocity -= (int)(((long)bodyA.invInertia * ((int)(((long)c.relA.vecX * impY) >> 16) - (int)(((long)c.relA.vecY * impX) >> 16))) >> 16);
                    bodyB.velocity.vecX += (int)(((long)bodyB.invMass * impX) >> 16);
                    bodyB.velocity.vecY += (int)(((long)bodyB.invMass * impY) >> 16);
                    bodyB.angularVelocity += (int)(((long)bodyB.invInertia * ((int)(((long)c.relB.vecX * impY) >> 16) - (int)(((long)c.relB.vecY * impX) >> 16))) >> 16);
                    // This is the speed along (-ny, nx); the friction impulse below is applied
                    // along (ny, -nx), so it works against sliding.
                    int dvTangent = ((int)(((long)-rvx * c.normal.vecY) >> 16) + (int)(((long)rvy * c.normal.vecX) >> 16));
                    int impulseTangent = (int)(((long)c.massTangent * dvTangent) >> 16);
                    if(GameScreen2.accumulateImpulses)
                    {
                        // Coulomb limit: the total friction impulse stays within plus or minus
                        // pair friction times the normal impulse.
                        int limit = (int)(((long)arb.friction * c.normalImpulse) >> 16);
                        int oldImpulse = c.tangentImpulse;
                        int newImpulse = oldImpulse + impulseTangent;
                        if(newImpulse < -limit)
                            newImpulse = -limit;
                        else
                        if(newImpulse > limit)
                            newImpulse = limit;
                        c.tangentImpulse = newImpulse;
                        impulseTangent = c.tangentImpulse - oldImpulse;
                    } else
                    {
                        int limit = (int)(((long)arb.friction * c.normalImpulse) >> 16);
                        impulseTangent = Math.max(-limit, Math.min(impulseTangent, limit));
                    }
                    impX = (int)(((long)impulseTangent * c.normal.vecY) >> 16);
                    impY = (int)(((long)impulseTangent * -c.normal.vecX) >> 16);
                    bodyA.velocity.vecX -= (int)(((long)bodyA.invMass * impX) >> 16);
                    bodyA.velocity.vecY -= (int)(((long)bodyA.invMass * impY) >> 16);
                    bodyA.angularVelocity -= (int)(((long)bodyA.invInertia * ((int)(((long)c.relA.vecX * impY) >> 16) - (int)(((long)c.relA.vecY * impX) >> 16))) >> 16);
                    bodyB.velocity.vecX += (int)(((long)bodyB.invMass * impX) >> 16);
                    bodyB.velocity.vecY += (int)(((long)bodyB.invMass * impY) >> 16);
                    bodyB.angularVelocity += (int)(((long)bodyB.invInertia * ((int)(((long)c.relB.vecX * impY) >> 16) - (int)(((long)c.relB.vecY * impX) >> 16))) >> 16);
                }

            }

        }

    }

    /**
     * Bodies beyond 64 are silently ignored. parentIndex records the array slot, and arbiters
     * identify bodies by it.
     */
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
        // Each removal changes the active list, so the scan restarts from its head; it ends once
        // no arbiter refers to the body.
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
        // Later bodies shift down one slot, and their parentIndex is renumbered so it stays equal
        // to their array position.
        bodies[index] = null;
        for(int i = index; i < bodyCount - 1; i++)
        {
            bodies[i] = bodies[i + 1];
            bodies[i].parentIndex = i;
        }

        bodyCount--;
    }

    /**
     * Runs the same arbiter purge as removeBody but leaves the body in its slot; a body not in the
     * world is ignored.
     */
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

    /**
     * dt is 16.16 fixed point. With doCollide false, the existing arbiters are solved again
     * without new collision tests. The static timing fields receive elapsed milliseconds.
     */
    public final void step(int dt, boolean doCollide)
    {
        totalTime = System.currentTimeMillis();
        collideTime = System.currentTimeMillis();
        if(doCollide)
            collidePairs();
        collideTime = System.currentTimeMillis() - collideTime;
        integrateTime = System.currentTimeMillis();
        // dead zones below which motion is snapped to zero
        int kVelocityZone = 563;
        int kDeltaVelocityZone = 281;
        int kAngularVelocityZone = 555;
        int kDeltaAngularVelocityZone = 277;
        int kAngleZone = 100;
        int kAngleSnap = 6;
        int kPosZone = 500;
        // When highPrecision is off, every level except 3, 9 and 29 halves these zones; those
        // three go straight to the break and keep the larger values.
        if(!highPrecision)
            switch(GameScreen2.currentLevel)
            {
            default:
                kVelocityZone = 281;
                kDeltaVelocityZone = 140;
                kAngularVelocityZone = 277;
                kDeltaAngularVelocityZone = 138;
                kAngleZone = 50;
                kAngleSnap = 3;
                kPosZone = 250;
                // fall through

            case 3:
            case 9:
            case 29:
                break;
            }
        for(int i = 0; i < bodyCount; i++)
        {
            Body b = bodies[i];
            // Bodies with zero inverse mass get no gravity or force here, but still go through
            // damping and movement below.
            if(b.invMass == 0)
                continue;
            // The velocity change is dt times gravity plus inverse mass times force. A change
            // within the delta zone is dropped, then a total speed within the velocity zone snaps
            // to zero.
            int vx = (int)(((long)dt * (gravity.vecX + (int)(((long)b.invMass * b.force.vecX) >> 16))) >> 16);
            int vy = (int)(((long)dt * (gravity.vecY + (int)(((long)b.invMass * b.force.vecY) >> 16))) >> 16);
            if(Math.abs(vx) <= kDeltaVelocityZone)
                vx = 0;
            if(Math.abs(vy) <= kDeltaVelocityZone)
                vy = 0;
            b.velocity.vecX += vx;
            b.velocity.vecY += vy;
            if(Math.abs(b.velocity.vecX) <= kVelocityZone)
                b.velocity.vecX = 0;
            if(Math.abs(b.velocity.vecY) <= kVelocityZone)
                b.velocity.vecY = 0;
            // Inverse inertia times torque keeps 32 fractional bits, so the whole product is
            // shifted by 32 at once.
            int vr = (int)(((long)dt * ((long)b.invInertia * b.torque)) >> 32);
            if(Math.abs(vr) <= kDeltaAngularVelocityZone)
                vr = 0;
            b.angularVelocity += vr;
            if(Math.abs(b.angularVelocity) <= kAngularVelocityZone)
                b.angularVelocity = 0;
            clampBody(b);
        }

        Solver arb = activeList;
        while(arb != null) 
        {
            arb.preStep(0x140000);
            arb = arb.next;
        }
        solveArbiters();
        // This is the damping factor for each step: 65280/65536 keeps about 0.9961 of the speed.
        // Without highPrecision, levels keep more, for example 65520 keeps about 0.99976.
        int kDamping = 65280;
        int kRestSpeed = 6553;
        if(!highPrecision)
            switch(GameScreen2.currentLevel)
            {
            case 3:
                kDamping = 65504;
                kRestSpeed = 3553;
                break;

            case 9:
            case 29:
                kDamping = 65472;
                kRestSpeed = 4253;
                break;

            default:
                kDamping = 65520;
                kRestSpeed = 2553;
                break;
            }
        for(int i = 0; i < bodyCount; i++)
        {
            Body b = bodies[i];
            b.velocity.vecX = (int)(((long)b.velocity.vecX * kDamping) >> 16);
            b.velocity.vecY = (int)(((long)b.velocity.vecY * kDamping) >> 16);
            b.angularVelocity = (int)(((long)b.angularVelocity * kDamping) >> 16);
            if(Math.abs(b.velocity.vecX) < kRestSpeed)
                b.velocity.vecX = 0;
            if(Math.abs(b.velocity.vecY) < kRestSpeed)
                b.velocity.vecY = 0;
            // A displacement within kPosZone is dropped and that axis's velocity is zeroed too, so
            // slow bodies stop instead of creeping.
            int dx = (int)(((long)dt * b.velocity.vecX) >> 16);
            int dy = (int)(((long)dt * b.velocity.vecY) >> 16);
            if(java.lang.Math.abs(dx) <= kPosZone)
                dx = 0;
            if(dx == 0)
                b.velocity.vecX = 0;
            if(java.lang.Math.abs(dy) <= kPosZone)
                dy = 0;
            if(dy == 0)
                b.velocity.vecY = 0;
            b.pos.vecX += dx;
            b.pos.vecY += dy;
            int da = (int)(((long)dt * b.angularVelocity) >> 16);
            if(java.lang.Math.abs(da) <= kAngleZone)
                da = 0;
            b.rotationAngle += da;
            // rotationAngle is scaled by tableScale into table units. A change of at most
            // kAngleSnap from lastAngle is held at lastAngle.
            b.angle = (int)(((long)b.rotationAngle * (long)GameScreen2.tableScale) >> 12);
            if(Math.abs(b.angle - b.lastAngle) <= kAngleSnap)
                b.angle = b.lastAngle;
            else
                b.lastAngle = b.angle;
            // The angle is wrapped into 0 to angleRange; a single adjustment handles one
            // overshoot, and the loop handles larger ones.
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
            // The integer part of the 16.16 angle indexes sineTable; cosine reads the same table a
            // quarter turn ahead, wrapped again.
            b.sinValue = GameScreen2.sineTable[b.angle >> 16];
            b.angle += GameScreen2.quarterAngle;
            if(b.angle > GameScreen2.angleRange)
                b.angle -= GameScreen2.angleRange;
            b.cosValue = GameScreen2.sineTable[b.angle >> 16];
            if(GameScreen2.updateBounds)
            {
                GameScreen2.transform.updateFrom(b);
                // These are the half-extents of the rotated box on each axis: half sizes times the
                // absolute axis components, summed, then enlarged by 98304/65536, that is 1.5.
                int size = (int)((((long)b.halfWidth * (long)java.lang.Math.abs(GameScreen2.transform.axisX.vecX) >> 16) + ((long)b.halfHeight * (long)java.lang.Math.abs(GameScreen2.transform.axisY.vecX) >> 16)) * 98304L >> 16);
                b.extentX = size;
                int height = (int)((((long)b.halfWidth * (long)java.lang.Math.abs(GameScreen2.transform.axisX.vecY) >> 16) + ((long)b.halfHeight * (long)java.lang.Math.abs(GameScreen2.transform.axisY.vecY) >> 16)) * 98304L >> 16);
                b.extentY = height;
            }
            // Force and torque are cleared, so an applied force acts for one step only.
            b.force.vecX = 0;
            b.force.vecY = 0;
            b.torque = 0;
        }
        integrateTime = System.currentTimeMillis() - integrateTime;
        totalTime = System.currentTimeMillis() - totalTime;
    }

    /**
     * Limits each velocity component to plus or minus 5898240 and angular velocity to plus or
     * minus 102943; only the force pass calls it.
     */
    private static void clampBody(Body b)
    {
        if(b.velocity.vecX < -5898240)
            b.velocity.vecX = -5898240;
        if(b.velocity.vecX > 5898240)
            b.velocity.vecX = 5898240;
        if(b.velocity.vecY < -5898240)
            b.velocity.vecY = -5898240;
        if(b.velocity.vecY > 5898240)
            b.velocity.vecY = 5898240;
        if(b.angularVelocity < -102943)
            b.angularVelocity = -102943;
        if(b.angularVelocity > 102943)
            b.angularVelocity = 102943;
    }

    /**
     * Tests each unordered pair once, skipping pairs where either body has flag 0x400 set or both
     * have zero inverse mass.
     */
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
                if(bodyA.invMass == 0 && bodyB.invMass == 0)
                    continue;
                // A Solver is taken from the free list for the test. It is then kept, merged into
                // an existing one, or returned.
                Solver newArb = freeList;
                freeList = freeList.next;
                newArb.next = null;
                // The lower parentIndex always becomes bodyA, so each pair has a single key for
                // findArbiter and removeArbiter.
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
                    // Pair friction comes from the product of both frictions passed through
                    // GameScreen2.isqrt, and GameScreen2.collide is told about each touching pair.
                    int mr = (int)(((long)newArb.bodyA.friction * newArb.bodyB.friction) >> 16);
                    int k = GameScreen2.isqrt(mr);
                    newArb.friction = k;
                    GameScreen2.collide(newArb.bodyA, newArb.bodyB);
                }
                // With no contacts, any stale arbiter for this pair leaves the active list and is
                // recycled inside removeArbiter. The test Solver goes back to the free list.
                if(newArb.count <= 0)
                {
                    removeArbiter(newArb);
                    newArb.next = freeList;
                    freeList = newArb;
                    continue;
                }
                // An existing arbiter takes the new contacts through updateContacts and the test
                // Solver is recycled; otherwise the test Solver becomes the head of the active
                // list.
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

    /**
     * Unlinks the first active arbiter whose pair indices match oldArb. If that entry is a
     * different object it is recycled here; if it is oldArb itself, the caller must recycle it.
     */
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

    /**
     * Matches arbiters by their parentIndex pair, which collidePairs keeps ordered.
     */
    private Solver findArbiter(Solver s)
    {
        for(Solver arb = activeList; arb != null; arb = arb.next)
            if(arb.bodyA.parentIndex == s.bodyA.parentIndex && arb.bodyB.parentIndex == s.bodyB.parentIndex)
                return arb;

        return null;
    }

    /**
     * Pushes the arbiter onto the free list without clearing it, so the caller must already have
     * unlinked it from the active list.
     */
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
    /**
     * When false, step picks its dead zones and damping by GameScreen2.currentLevel.
     */
    public static boolean highPrecision = true;
    public static long totalTime;
    public static long collideTime;
    public static long integrateTime;
}
